// Stand-in for the fire-control mod's controller block (the "fire-control computer" block).
package com.hooya.stabilizedturret.content.controller;

import com.hooya.stabilizedturret.network.OpenControllerPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

public class StabilizerControllerBlock extends Block {
    public StabilizerControllerBlock(Properties properties) {
        super(properties);
    }

    /** An item used on the controller: the stand-in takes none, so the plain interaction follows. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** A player uses the controller with an empty hand: the server tells that player's client to open its screen. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity controller) {
            PacketDistributor.sendToPlayer(serverPlayer,
                new OpenControllerPayload(pos, ControllerTracker.controllerSubLevelId(controller)));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
