/*
 * Turns the caisson block into an ammo crate. It gives the block an AmmoCrateBlockEntity, and each
 * interaction hands off to AmmoCrateInteractions at the clicked position: item use calls store,
 * empty-hand use calls take, and removal calls dropContents.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.crate.AmmoCrateBlockEntity;
import com.cytalix.firecontrolcompat.crate.AmmoCrateInteractions;

import net.mcreator.myfirstmod.block.CaissonBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;

/** 厢体当弹药箱：手持物品右击即 {@code store} 存入，空手右击即 {@code take} 取出，拆除时掉落存量。 */
@Mixin(CaissonBlock.class)
public abstract class CaissonAmmoMixin implements EntityBlock {
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every caisson now carries an AmmoCrateBlockEntity, so a crate block entity exists at
        // each position passed to store, take and dropContents.
        return new AmmoCrateBlockEntity(pos, state);
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        ItemInteractionResult r = AmmoCrateInteractions.store(stack, level, pos, player);
        // Only a SUCCESS from store is passed on; any other result becomes
        // PASS_TO_DEFAULT_BLOCK_INTERACTION so the block's default no-item interaction still gets
        // its turn.
        return r == ItemInteractionResult.SUCCESS ? r : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        InteractionResult r = AmmoCrateInteractions.take(level, pos, player);
        // Likewise only SUCCESS from take is returned; anything else becomes PASS so other
        // handling may continue.
        return r == InteractionResult.SUCCESS ? r : InteractionResult.PASS;
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Contents drop and the block entity is removed only when the block itself changes; a state
        // change within the same caisson block keeps the stock.
        if (!state.is(newState.getBlock())) {
            // Contents are dropped before the block entity is removed, while the stored stock can
            // still be read at pos.
            AmmoCrateInteractions.dropContents(level, pos);
            level.removeBlockEntity(pos);
        }
    }
}
