package com.cytalix.firecontrolcompat.crate;

import com.cytalix.firecontrolcompat.AmmoClipboardItem;
import com.cytalix.firecontrolcompat.AmmoLoadingCompat;
import com.cytalix.firecontrolcompat.SubLevelPositions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Putting warheads into and taking them out of the ammo crate. */
public final class AmmoCrateInteractions {
	private AmmoCrateInteractions() {
	}

	/**
	 * Stores the held supported warhead (the first warhead determines the type, further ones must
	 * be the same type and fit within capacity).
	 */
	public static ItemInteractionResult store(ItemStack stack, Level level, BlockPos pos, Player player) {
		AmmoCrateBlockEntity crate = crate(level, pos);
		// Without a crate or a supported warhead, the block's default interaction handles the
		// click.
		if (crate == null || stack.isEmpty() || !AmmoLoadingCompat.isMissileAmmo(stack)) {
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		}
		// The client only reports success; the insert and the messages happen on the server.
		if (level.isClientSide()) {
			return ItemInteractionResult.SUCCESS;
		}
		int transfer = crate.insert(stack);
		if (transfer <= 0) {
			// A rejected insert into an empty crate means an unsupported warhead; otherwise the
			// crate is full or holds another type.
			player.displayClientMessage(Component.literal(crate.isEmpty()
					? "弹药箱只接受面包学、TAOV或火控之眼的导弹"
					: "弹药箱已满，或里面装的是另一种弹药"), true);
			return ItemInteractionResult.SUCCESS;
		}
		// Creative players keep their stack, but the crate still counts the transfer.
		if (!player.getAbilities().instabuild) {
			stack.shrink(transfer);
		}
		player.displayClientMessage(Component.literal("弹药箱："
				+ crate.storedType().getHoverName().getString() + " " + crate.count() + "/8"), true);
		return ItemInteractionResult.SUCCESS;
	}

	/** Takes out one warhead. */
	public static InteractionResult take(Level level, BlockPos pos, Player player) {
		AmmoCrateBlockEntity crate = crate(level, pos);
		if (crate == null) {
			return InteractionResult.PASS;
		}
		// A clipboard in the main hand is left to the clipboard's own handling.
		if (player != null && AmmoClipboardItem.isClipboard(player.getMainHandItem())) {
			return InteractionResult.PASS;
		}
		if (level.isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (crate.isEmpty()) {
			player.displayClientMessage(Component.literal("弹药箱是空的"), true);
			return InteractionResult.SUCCESS;
		}
		ItemStack out = crate.extractOne();
		String name = out.getHoverName().getString();
		// If the inventory is full, the item is dropped at the player instead of being lost.
		if (!out.isEmpty() && !player.getInventory().add(out)) {
			player.drop(out, false);
		}
		player.displayClientMessage(Component.literal("取出：" + name
				+ "（剩余 " + crate.count() + "/8）"), true);
		return InteractionResult.SUCCESS;
	}

	/** When breaking the block, drop out the stored warheads. */
	public static void dropContents(Level level, BlockPos pos) {
		if (level == null || level.isClientSide()) {
			return;
		}
		// Only positions holding a crate block entity drop anything.
		if (SubLevelPositions.blockEntity(level, pos) instanceof AmmoCrateBlockEntity crate) {
			crate.dropContents();
		}
	}

	private static AmmoCrateBlockEntity crate(Level level, BlockPos pos) {
		return SubLevelPositions.blockEntity(level, pos) instanceof AmmoCrateBlockEntity crate ? crate : null;
	}
}
