/*
 * A block that faces horizontally and owns a SonarBlockEntity. It ticks that entity only on the
 * server. Using it with an empty hand shows the player whether the sonar is bound. When placed, it
 * turns to face the player who placed it. The bound state is read from the block entity's
 * isBound(); this class stores no binding of its own.
 */
package com.cytalix.firecontrolcompat.sonar;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Sonar block facing a horizontal direction. A wrench bind links it to a Stabilized controller; using it reports
 * whether it is bound.
 */
public class SonarBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Built from the constructor that takes only properties; codec() hands back this shared
     * instance.
     */
    public static final MapCodec<SonarBlock> CODEC = simpleCodec(SonarBlock::new);

    public SonarBlock(Properties properties) {
        super(properties);
        // North is only the fallback state; getStateForPlacement replaces it when a player places
        // the block.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Uses the opposite of the player's horizontal look direction, so a player looking north
        // places a block facing south, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SonarBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A null ticker on the client means serverTick runs only in server levels.
        return level.isClientSide ? null : SonarBlockEntity::serverTick;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof SonarBlockEntity sonar) {
            if (!level.isClientSide) {
                // Only the server sends the message, so it appears once. The true flag shows it on
                // the action bar instead of in chat.
                player.displayClientMessage(Component.translatable(sonar.isBound()
                        ? "message.firecontrolcompat.sonar.status_bound"
                        : "message.firecontrolcompat.sonar.status_unbound"), true);
            }
            // SUCCESS is returned on both sides so the client and server agree that the click was
            // handled.
            return InteractionResult.SUCCESS;
        }
        // With no sonar block entity at this position, the click is passed on to other handling.
        return InteractionResult.PASS;
    }
}
