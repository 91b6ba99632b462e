/*
 * An APDS medium-cannon round that adds fire to its hits. On any impact it sets off, once, a small
 * fire-starting explosion at the hit point that breaks no blocks, then lets the parent process the
 * impact. On a server-side entity hit it also applies lava damage to the target after the parent's
 * hit logic. It reports the parent mod's APDS round as its item.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.munitions.ProjectileContext;

import riftyboi.cbcmodernwarfare.index.CBCModernWarfareItem;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.apds.APDSMediumcannonProjectile;

public class IncendiaryApdsMediumcannonProjectile extends APDSMediumcannonProjectile {

    private static final float BURST_STRENGTH = 1.0F;
    /**
     * Set on the first burst, so later impacts of the same projectile add no more fire.
     */
    private boolean burst;

    public IncendiaryApdsMediumcannonProjectile(EntityType<? extends IncendiaryApdsMediumcannonProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public ItemStack getItem() {
        return new ItemStack(CBCModernWarfareItem.APDS_MEDIUMCANNON_ROUND.get());
    }

    @Override
    protected boolean onImpact(HitResult hitResult, ImpactResult impactResult, ProjectileContext projectileContext) {
        // The burn comes before the parent's impact handling, so it happens whatever the parent
        // returns.
        if (hitResult != null) {
            burn(hitResult.getLocation());
        }
        return super.onImpact(hitResult, impactResult, projectileContext);
    }

    @Override
    protected boolean onHitEntity(Entity hitEntity, ProjectileContext projectileContext) {
        boolean result = super.onHitEntity(hitEntity, projectileContext);
        if (!level().isClientSide() && hitEntity != null) {
            hitEntity.lavaHurt();
        }
        return result;
    }

    private void burn(Vec3 burstPos) {
        if (burst || level().isClientSide() || burstPos == null) {
            return;
        }
        burst = true;
        // The true argument sets fire, and ExplosionInteraction.NONE leaves blocks intact;
        // strength 1.0 keeps the blast small.
        level().explode(this, this.indirectArtilleryFire(false), null, burstPos.x, burstPos.y, burstPos.z,
                BURST_STRENGTH, true, Level.ExplosionInteraction.NONE);
    }

}
