package com.cytalix.firecontrolcompat;

import com.cytalix.firecontrolcompat.client.StrikeTerminalClient;
import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The strike terminal: used on a fire-control computer it binds to it; used in the air it opens the
 * map on which the strike point of the bound computer is set. The stack remembers the last point.
 */
public class StrikeTerminalItem extends Item {
    private static final String KEY_CONTROLLER = "firecontrolcompat:StrikeController";
    private static final String KEY_POINT = "firecontrolcompat:StrikePoint";

    public StrikeTerminalItem(Properties properties) {
        super(properties);
    }

    /** The computer the terminal is bound to, or null. */
    public static BindingRef controller(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return BindingRef.load(tag, KEY_CONTROLLER);
    }

    /** The strike point last set with this terminal, or null. */
    public static BlockPos rememberedPoint(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(KEY_POINT) ? BlockPos.of(tag.getLong(KEY_POINT)) : null;
    }

    /** Remembers the point on the stack; null forgets it. */
    public static void rememberPoint(ItemStack stack, BlockPos point) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            if (point == null) {
                tag.remove(KEY_POINT);
            } else {
                tag.putLong(KEY_POINT, point.asLong());
            }
        });
    }

    /** Binds before the computer's own use opens its screen, so a plain click binds. */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        if (!(SubLevelPositions.blockEntity(level, pos) instanceof StabilizerControllerBlockEntity)) {
            return InteractionResult.PASS;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, ctx.getItemInHand(), tag -> {
            tag.put(KEY_CONTROLLER, BindingRef.capture(level, pos).save());
            tag.remove(KEY_POINT);
        });
        Player player = ctx.getPlayer();
        if (!level.isClientSide() && player != null) {
            player.displayClientMessage(Component.translatable("message.firecontrolcompat.strike_terminal_bound",
                    pos.toShortString()), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (controller(stack) == null) {
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.translatable("message.firecontrolcompat.strike_terminal_unbound"), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        if (level.isClientSide()) {
            StrikeTerminalClient.open(stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
