/*
 * A fuzed torpedo block whose projectile is WireGuidedTorpedoProjectile and whose block entity is
 * the shared fuzed block entity type. When a projectile is made from loaded block infos, fuze and
 * tracer stacks plus the visual-round mark and owner are read from the first info's NBT, and then
 * TorpedoDesignation is applied. When it is made from a placed block, fuze and tracer come from
 * the block entity instead. A block marked as a visual round comes back out as the visual torpedo
 * item, and fuze placement is looked up from the torpedo properties registered for the projectile
 * type.
 */
package com.cytalix.firecontrolcompat.underwater;

import com.cainiao1053.cbcmoreshells.index.CBCMSMunitionPropertiesHandlers;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.AbstractCannonTorpedoProjectile;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.FuzedTorpedoProjectileBlock;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.config.TorpedoProperties;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.index.CBCBlockEntities;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;

public class WireGuidedTorpedoBlock extends FuzedTorpedoProjectileBlock<FuzedBlockEntity, WireGuidedTorpedoProjectile> {

    /**
     * The codec rebuilds the block from its properties alone.
     */
    private static final MapCodec<WireGuidedTorpedoBlock> CODEC = simpleCodec(WireGuidedTorpedoBlock::new);

    public WireGuidedTorpedoBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public Class<FuzedBlockEntity> getBlockEntityClass() {
        return FuzedBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FuzedBlockEntity> getBlockEntityType() {
        return CBCBlockEntities.FUZED_BLOCK.get();
    }

    @Override
    public boolean isBaseFuze() {
        // Looked up from the projectile type's torpedo properties on every call, not stored in the
        // block.
        return propertiesOf(getAssociatedEntityType()).fuze().baseFuze();
    }

    @Override
    public EntityType<? extends WireGuidedTorpedoProjectile> getAssociatedEntityType() {
        return WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO_ENTITY.get();
    }

    @Override
    public AbstractCannonTorpedoProjectile getProjectile(Level level, List<StructureTemplate.StructureBlockInfo> infos) {
        // Only the first info's NBT is consulted, and an empty list skips every extra step.
        // TorpedoDesignation.apply runs last, after fittings and the visual mark are set.
        AbstractCannonTorpedoProjectile projectile = super.getProjectile(level, infos);
        if (projectile instanceof WireGuidedTorpedoProjectile torpedo && !infos.isEmpty()) {
            CompoundTag blockNbt = infos.get(0).nbt();
            readFittings(torpedo, blockNbt, level.registryAccess());
            readVisualRound(torpedo, blockNbt);
            TorpedoDesignation.apply(torpedo);
        }
        return projectile;
    }

    @Override
    public AbstractCannonTorpedoProjectile getProjectile(Level level, BlockPos pos, BlockState state) {
        AbstractCannonTorpedoProjectile projectile = super.getProjectile(level, pos, state);
        // Here fittings come from the placed block entity rather than NBT, and the visual-round
        // mark is not read.
        if (projectile instanceof WireGuidedTorpedoProjectile torpedo && level.getBlockEntity(pos) instanceof FuzedBlockEntity be) {
            torpedo.setFuze(be.getFuze());
            torpedo.setTracer(be.getTracer());
            TorpedoDesignation.apply(torpedo);
        }
        return projectile;
    }

    /** Marks the projectile as carrying a visual round, owned by the recorded
     *  shooter or else by the loader stored in the block NBT. */
    private static void readVisualRound(WireGuidedTorpedoProjectile torpedo, CompoundTag blockNbt) {
        // A missing flag reads as false, so unmarked blocks make a plain wire-guided torpedo.
        if (blockNbt == null || !blockNbt.getBoolean("firecontrolcompat:visual_torpedo")) {
            return;
        }
        // A recorded shooter takes precedence over the stored owner.
        UUID aimer = VisualCarrierMark.shooter();
        // A missing stored owner reads as an empty string, which VisualTorpedoRelease treats as no
        // owner.
        torpedo.carryVisualRound(aimer != null
            ? aimer.toString() : blockNbt.getString("firecontrolcompat:visual_owner"));
    }

    /** A visual round comes back out as its own item. */
    @Override
    public ItemStack getExtractedItem(StructureTemplate.StructureBlockInfo info, HolderLookup.Provider lookup) {
        // Needs both an info and a tag; anything else falls back to the default extracted item.
        if (info != null && info.nbt() != null && info.nbt().getBoolean("firecontrolcompat:visual_torpedo")) {
            return VisualTorpedoTube.visualRoundItem();
        }
        return super.getExtractedItem(info, lookup);
    }

    private static void readFittings(WireGuidedTorpedoProjectile projectile, CompoundTag blockNbt, HolderLookup.Provider lookup) {
        if (blockNbt == null) {
            return;
        }
        // An absent key gives an empty tag, which parses to an empty stack, so the projectile
        // keeps its existing fuze or tracer.
        ItemStack fuze = ItemStack.parseOptional(lookup, blockNbt.getCompound("Fuze"));
        if (!fuze.isEmpty()) {
            projectile.setFuze(fuze);
        }
        ItemStack tracer = ItemStack.parseOptional(lookup, blockNbt.getCompound("Tracer"));
        if (!tracer.isEmpty()) {
            projectile.setTracer(tracer);
        }
    }

    /**
     * Torpedo properties are keyed by the projectile entity type, not by the block.
     */
    private static TorpedoProperties propertiesOf(EntityType<?> type) {
        return CBCMSMunitionPropertiesHandlers.TORPEDO_PROJECTILE.getPropertiesOf(type);
    }
}
