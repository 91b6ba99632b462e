package com.cytalix.firecontrolcompat.crate;

import com.cytalix.firecontrolcompat.AmmoLoadingCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Ammo crate block entity: remembers one ammo type and its count. */
public class AmmoCrateBlockEntity extends BlockEntity {
	/** Capacity of one crate. */
	public static final int CAPACITY = 8;

	private static final String KEY_ITEM = "StoredItem";
	private static final String KEY_COUNT = "StoredCount";

	private ItemStack stored = ItemStack.EMPTY;
	/**
	 * Invariant: stored is a count-1 template of the ammo type, and count stays within
	 * 0..CAPACITY. Taking out the last item or loading an unparsable item resets both.
	 */
	private int count;

	public AmmoCrateBlockEntity(BlockPos pos, BlockState state) {
		super(AmmoCrateRegistry.AMMO_CRATE_BE.get(), pos, state);
	}

	/** Type of warhead stored here, with count 1. */
	public ItemStack storedType() {
		// This returns a copy, so callers cannot change the stored template.
		return stored.isEmpty() ? ItemStack.EMPTY : stored.copyWithCount(1);
	}

	/** Remaining count. */
	public int count() {
		return count;
	}

	/** True when the crate is empty. */
	public boolean isEmpty() {
		return stored.isEmpty() || count <= 0;
	}

	/**
	 * Whether a supported warhead can be put in: an empty crate can take any of them, a filled
	 * crate only accepts the same warhead type.
	 */
	public boolean canAccept(ItemStack stack) {
		if (stack == null || stack.isEmpty() || !AmmoLoadingCompat.isMissileAmmo(stack)) {
			return false;
		}
		// The match needs the same item and the same components, so variants with different data
		// never mix in one crate.
		return isEmpty() || ItemStack.isSameItemSameComponents(stored, stack);
	}

	/** Put warheads in, returns the number actually accepted. */
	public int insert(ItemStack stack) {
		if (!canAccept(stack)) {
			return 0;
		}
		// For example, count 5 with a stack of 10 gives free 3 and transfer 3. The caller's stack
		// is not shrunk here.
		int free = CAPACITY - count;
		if (free <= 0) {
			return 0;
		}
		int transfer = Math.min(free, stack.getCount());
		if (transfer <= 0) {
			return 0;
		}
		if (stored.isEmpty()) {
			// Only the first insert fixes the type; later inserts just add to count.
			stored = stack.copyWithCount(1);
		}
		count += transfer;
		setChanged();
		sync();
		return transfer;
	}

	/** Take out one warhead, returns the extracted stack or empty if empty. */
	public ItemStack extractOne() {
		if (isEmpty()) {
			return ItemStack.EMPTY;
		}
		ItemStack out = stored.copyWithCount(1);
		count--;
		// When the last item is taken, the type is cleared so the crate can accept any supported
		// ammo again.
		if (count <= 0) {
			count = 0;
			stored = ItemStack.EMPTY;
		}
		setChanged();
		sync();
		return out;
	}

	/** Drop out all stored warheads (when breaking the block). */
	public void dropContents() {
		if (level == null || level.isClientSide()) {
			return;
		}
		while (!isEmpty()) {
			ItemStack one = extractOne();
			if (one.isEmpty()) {
				// This guard ends the loop even if extractOne ever yields nothing while isEmpty is
				// still false.
				break;
			}
			Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
					worldPosition.getZ() + 0.5, one);
		}
	}

	private void sync() {
		if (level != null && !level.isClientSide()) {
			// Flag 3 updates neighbours and sends the change to clients, which then fetch
			// getUpdatePacket.
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
		super.saveAdditional(tag, lookup);
		tag.putInt(KEY_COUNT, count);
		if (!stored.isEmpty()) {
			tag.put(KEY_ITEM, stored.save(lookup));
		}
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
		super.loadAdditional(tag, lookup);
		// Count is clamped; a saved 12 loads as 8, and a negative value or a missing key loads as
		// 0.
		count = Math.max(0, Math.min(CAPACITY, tag.getInt(KEY_COUNT)));
		stored = tag.contains(KEY_ITEM)
				? ItemStack.parse(lookup, tag.getCompound(KEY_ITEM)).orElse(ItemStack.EMPTY)
				: ItemStack.EMPTY;
		// An item that is missing or fails to parse empties the crate, whatever count was saved.
		if (stored.isEmpty()) {
			count = 0;
		}
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
		// The full saved data goes to clients, so the client copy sees the same type and count.
		return saveWithoutMetadata(lookup);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	/** Count available for the given ammo type; zero when it differs from the stored type. */
	public int availableFor(ItemStack ammo) {
		if (ammo == null || ammo.isEmpty() || isEmpty()) {
			return 0;
		}
		return ItemStack.isSameItemSameComponents(stored, ammo) ? count : 0;
	}
}
