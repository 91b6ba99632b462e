/*
 * Defines the placeable EMP shell block used as big cannon ammunition and ties it to the EMP shell
 * projectile type from CbcBigCannonCompat. Its codec rebuilds the block from block properties
 * alone. Whether the fuze sits at the base is read from the shell properties that the common shell
 * handler holds for that entity type.
 */
package com.cytalix.firecontrolcompat.compat.cbcbigcannon;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

import rbasamoyai.createbigcannons.index.CBCMunitionPropertiesHandlers;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.SimpleShellBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonCommonShellProperties;

public class EmpShellBlock extends SimpleShellBlock<EmpShellProjectile> {
    private static final MapCodec<ProjectileBlock> CODEC = simpleCodec(EmpShellBlock::new);

    public EmpShellBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    /**
     * The answer follows the fuze settings configured for the associated entity type and is looked
     * up again on every call, not cached in the block.
     */
    @Override
    public boolean isBaseFuze() {
        return ((BigCannonCommonShellProperties) CBCMunitionPropertiesHandlers.COMMON_SHELL_BIG_CANNON_PROJECTILE
                .getPropertiesOf(this.getAssociatedEntityType()))
                .fuze()
                .baseFuze();
    }

    @Override
    public EntityType<? extends EmpShellProjectile> getAssociatedEntityType() {
        return CbcBigCannonCompat.EMP_SHELL_ENTITY.get();
    }
}
