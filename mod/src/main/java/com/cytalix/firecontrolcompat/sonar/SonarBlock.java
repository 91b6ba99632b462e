/*
 * A horizontally facing block that hosts a SonarBlockEntity, gives it a server-only ticker and
 * shows its bound or unbound status when used with an empty hand. It also carries the entity's
 * saved tag across breaking and re-placing. getDrops copies the whole tag, binding and settings,
 * into each dropped stack's custom data under BINDING_TAG. setPlacedBy reads that tag back and
 * loads it into the new entity. Both paths swallow any throwable, so a drop or placement still
 * completes when the copy fails.
 */
package com.cytalix.firecontrolcompat.sonar;

import com.mojang.serialization.MapCodec;
import com.cytalix.firecontrolcompat.FireControlCompat;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

public class SonarBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Built by simpleCodec from the properties-only constructor and handed back by codec().
     */
    public static final MapCodec<SonarBlock> CODEC = simpleCodec(SonarBlock::new);

    /**
     * Custom-data key shared by getDrops, which writes it, and setPlacedBy, which reads it; the
     * two must use the same string or re-placed sonars come back empty.
     */
    public static final String BINDING_TAG = "firecontrolcompat:sonar_binding";

    public SonarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH here matches the fallback forwardWorld uses when the state has no FACING value.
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
        // Faces back toward the placer: a player looking north places a sonar whose FACING is
        // south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SonarBlockEntity(pos, state);
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker on the client, so only the server runs SonarBlockEntity.tick and its
        // periodic sweep.
        return level.isClientSide ? null : SonarBlockEntity::serverTick;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Both sides report SUCCESS so the hand swings, but only the server sends the message,
        // which appears in the action bar because the second argument is true.
        if (level.getBlockEntity(pos) instanceof SonarBlockEntity sonar) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable(
                        sonar.isBound()
                                ? "message.firecontrolcompat.sonar.status_bound"
                                : "message.firecontrolcompat.sonar.status_unbound"), true);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = super.getDrops(state, params);
        // Any throwable returns the drops as far as they got, so some stacks may already be
        // tagged.
        try {
            // Without a sonar entity in the loot parameters, or with no drops at all, the list is
            // returned untouched.
            if (!(params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof SonarBlockEntity sonar)
                    || drops.isEmpty()) {
                return drops;
            }
            HolderLookup.Provider registries = params.getLevel().registryAccess();
            // saveWithoutMetadata holds settings as well as the binding, so a re-placed sonar also
            // keeps its range, angles, HUD layout and name.
            CompoundTag binding = sonar.saveWithoutMetadata(registries);
            if (binding.isEmpty()) {
                return drops;
            }
            for (ItemStack drop : drops) {
                if (drop == null || drop.isEmpty()) {
                    continue;
                }
                // Each non-empty stack receives the same tag, merged into whatever custom data the
                // stack already has.
                CustomData.update(DataComponents.CUSTOM_DATA, drop,
                        tag -> tag.put(BINDING_TAG, binding));
            }
        } catch (Throwable ignored) {
        }
        return drops;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            LivingEntity placer, ItemStack stack) {
        // The superclass runs first; the copied data is loaded on the server only.
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level == null || level.isClientSide || stack == null || stack.isEmpty()) {
            return;
        }
        try {
            CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
            if (custom == null) {
                return;
            }
            // getCompound yields an empty tag when the key is absent, so a stack that never came
            // from a sonar stops at the next check.
            CompoundTag binding = custom.copyTag().getCompound(BINDING_TAG);
            if (binding.isEmpty()) {
                return;
            }
            if (!(level.getBlockEntity(pos) instanceof SonarBlockEntity sonar)) {
                return;
            }
            // Loading goes through loadAdditional. A same-body relative binding then re-resolves
            // against the new position, while an absolute ControllerPos is restored unchanged.
            sonar.loadWithComponents(binding, level.registryAccess());
            // Marks the entity dirty so the restored data is written with the chunk.
            sonar.setChanged();
            FireControlCompat.LOGGER.info(
                    "sonar-binding: placed with the binding it was taken off with be={}",
                    pos.toShortString());
        } catch (Throwable ignored) {
        }
    }
}
