/*
 * A horizontally facing block that owns a ManportableSonarBlockEntity. That entity sweeps on its
 * own through a server-only ticker and needs no binding. Using the block with an empty hand reads
 * the entity's stored contacts and shows how many there are: a quiet message for zero, otherwise a
 * message that includes the count. Placement and state setup are the same as for SonarBlock, so
 * its facing also sets the direction of the entity's scan cone.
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
 * Manportable sonar block: facing a horizontal direction, it sweeps a fixed beam on its own.
 * Using it reports how many marks it currently holds.
 */
public class ManportableSonarBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<ManportableSonarBlock> CODEC = simpleCodec(ManportableSonarBlock::new);

    public ManportableSonarBlock(Properties properties) {
        super(properties);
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
        // Facing is the opposite of the player's look direction. The block entity later turns this
        // facing into its sweep bearing, so the cone points away from the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ManportableSonarBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticking only on the server means sweeps and the resulting block updates start from the
        // server. Clients receive contacts only through sync.
        return level.isClientSide ? null : ManportableSonarBlockEntity::serverTick;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof ManportableSonarBlockEntity sonar) {
            if (!level.isClientSide) {
                // Counts the list from the most recent sweep. It holds at most MAX_MARKS (24)
                // entries and is empty before the first sweep.
                int marks = sonar.contacts().size();
                // The count is passed as a translation argument. For example, 3 marks fills the
                // manportable_marks text with 3.
                player.displayClientMessage(marks == 0
                        ? Component.translatable("message.firecontrolcompat.sonar.manportable_quiet")
                        : Component.translatable("message.firecontrolcompat.sonar.manportable_marks", marks), true);
            }
            // SUCCESS on both sides, but only the server computes the count and sends the message.
            return InteractionResult.SUCCESS;
        }
        // No matching block entity here, so the interaction continues elsewhere.
        return InteractionResult.PASS;
    }
}
