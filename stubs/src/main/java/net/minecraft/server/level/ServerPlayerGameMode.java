// Stand-in for Minecraft's ServerPlayerGameMode: a player's right-click on a block, posted as NeoForge's RightClickBlock
// (cancelled, nothing else happens), then offered to the held item's onItemUseFirst (NeoForge's hook), then handed to
// the block (with the item, then without it when the block passes) and then to the held item, in the game's order, and
// the player breaking a block. A sneaking player holding something skips the block unless both hands' items let the
// sneak through (NeoForge's doesSneakBypassUse).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** The player breaks the block at pos: it is removed and, out of creative, the block drops what it drops. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        level.removeBlock(pos, false);
        if (!player.isCreative()) {
            state.getBlock().playerDestroy(level, player, pos, state, blockEntity, player.getMainHandItem().copy());
        }
        return true;
    }

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
                                       BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos)).isCanceled()) {
            return InteractionResult.FAIL;
        }
        if (!stack.isEmpty()) {
            InteractionResult first = stack.getItem().onItemUseFirst(stack,
                new UseOnContext(level, player, hand, player.getItemInHand(hand), hit));
            if (first != InteractionResult.PASS) return first;
        }
        BlockState state = level.getBlockState(pos);
        ItemStack main = player.getMainHandItem(), off = player.getOffhandItem();
        boolean skipBlock = player.isShiftKeyDown() && (!main.isEmpty() || !off.isEmpty())
            && !(bypasses(main, level, pos, player) && bypasses(off, level, pos, player));
        if (!skipBlock) {
            ItemInteractionResult withItem = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(level, player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().useOn(new UseOnContext(level, player, hand, player.getItemInHand(hand), hit));
    }

    private static boolean bypasses(ItemStack stack, Level level, BlockPos pos, ServerPlayer player) {
        return stack.isEmpty() || stack.getItem().doesSneakBypassUse(stack, level, pos, player);
    }
}
