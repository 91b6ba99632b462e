/*
 * Defines a fuzed torpedo block that launches as the acoustic torpedo entity. It uses the shared
 * CBC fuzed block entity and reads its base-fuze flag from the torpedo properties registered for
 * that entity type. Both getProjectile overloads let the superclass build the projectile first; if
 * it is an AcousticTorpedoProjectile, they run TorpedoDesignation.apply and copy in the fuze and
 * tracer. The structure-info overload takes these from the first block's NBT; the position
 * overload takes them from the FuzedBlockEntity there.
 */
package com.cytalix.firecontrolcompat.underwater;

import com.cainiao1053.cbcmoreshells.index.CBCMSMunitionPropertiesHandlers;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.AbstractCannonTorpedoProjectile;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.FuzedTorpedoProjectileBlock;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.config.TorpedoProperties;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.index.CBCBlockEntities;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;

/** 声自导鱼雷块：带引信的鱼雷方块，关联实体为声自导鱼雷（{@link #getAssociatedEntityType}）。 */
public class AcousticTorpedoBlock extends FuzedTorpedoProjectileBlock<FuzedBlockEntity, AcousticTorpedoProjectile> {

    /**
     * Built by simpleCodec from the Properties constructor, so the codec carries only block
     * properties.
     */
    private static final MapCodec<AcousticTorpedoBlock> CODEC = simpleCodec(AcousticTorpedoBlock::new);

    public AcousticTorpedoBlock(Properties pProperties) {
        super(pProperties);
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

    /**
     * Looks the properties up again on every call, from the entity type that
     * getAssociatedEntityType returns.
     */
    @Override
    public boolean isBaseFuze() {
        return propertiesOf(this.getAssociatedEntityType()).fuze().baseFuze();
    }

    @Override
    public EntityType<? extends AcousticTorpedoProjectile> getAssociatedEntityType() {
        return AcousticTorpedoes.ACOUSTIC_TORPEDO_ENTITY.get();
    }

    @Override
    public AbstractCannonTorpedoProjectile getProjectile(Level level, List<StructureTemplate.StructureBlockInfo> infos) {
        AbstractCannonTorpedoProjectile p = super.getProjectile(level, infos);
        // If the superclass returns another projectile type or null, it is returned unchanged,
        // with no designation and no fittings.
        if (p instanceof AcousticTorpedoProjectile ap) {
            TorpedoDesignation.apply(ap);
            // Only the first structure block's NBT is read; an empty list leaves the fittings the
            // superclass set.
            if (!infos.isEmpty())
                readFittings(ap, infos.get(0).nbt(), level.registryAccess());
        }
        return p;
    }

    @Override
    public AbstractCannonTorpedoProjectile getProjectile(Level level, BlockPos pos, BlockState state) {
        AbstractCannonTorpedoProjectile projectile = super.getProjectile(level, pos, state);
        if (projectile instanceof AcousticTorpedoProjectile ap) {
            TorpedoDesignation.apply(ap);
            // With no FuzedBlockEntity at the position, the fuze and tracer stay as the superclass
            // left them.
            if (level.getBlockEntity(pos) instanceof FuzedBlockEntity fuzedBE) {
                ap.setFuze(fuzedBE.getFuze());
                ap.setTracer(fuzedBE.getTracer());
            }
        }
        return projectile;
    }

    // 从结构方块 NBT 读取引信/曳光弹（Fuze/Tracer 键），为空则保持原值。
    private static void readFittings(AcousticTorpedoProjectile ap, CompoundTag nbt, HolderLookup.Provider provider) {
        if (nbt == null) return;
        // A missing key gives an empty compound, which parses to an empty stack, so the isEmpty
        // checks keep the existing fuze or tracer instead of clearing it.
        ItemStack fuze = ItemStack.parseOptional(provider, nbt.getCompound("Fuze"));
        if (!fuze.isEmpty()) ap.setFuze(fuze);
        ItemStack tracer = ItemStack.parseOptional(provider, nbt.getCompound("Tracer"));
        if (!tracer.isEmpty()) ap.setTracer(tracer);
    }

    private static TorpedoProperties propertiesOf(EntityType<?> entityType) {
        return CBCMSMunitionPropertiesHandlers.TORPEDO_PROJECTILE.getPropertiesOf(entityType);
    }
}
