/*
 * A guided medium-cannon round that steers itself on the server each tick and leaves a smoke and
 * flame trail. Guidance runs before the parent's tick, so this tick's movement already uses the
 * steered velocity; the trail runs afterwards, at the moved position. CannonMissileGuidance turns
 * the position into a world position, finds a stabilizer controller near it, and returns a guided
 * velocity for the current age. On impact the round detonates at the hit point unless the parent's
 * handling has already dealt with it.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.SubLevelPositions;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CannonMissileGuidance;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.munitions.ProjectileContext;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.heap.HEAPMediumcannonProjectile;

public class AtgmMediumcannonProjectile extends HEAPMediumcannonProjectile {
    public static final int MAX_GUIDED_TICKS = 400;
    private static final double TRAIL_BACKSTEP = 0.35D;

    private StabilizerControllerBlockEntity guidanceController;
    private int age;
    private boolean spawnTrail = true;

    public AtgmMediumcannonProjectile(EntityType<? extends AtgmMediumcannonProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        if (!level().isClientSide) {
            updateGuidance();
        }
        super.tick();
        if (!level().isClientSide) {
            updateTrail();
        }
    }

    private void updateGuidance() {
        // Because the check comes before the increment, the last steered tick sees age 401; after
        // that, guidance is skipped for good.
        if (age > MAX_GUIDED_TICKS) return;
        age++;

        Vec3 worldPosition = CannonMissileGuidance.worldPosition(level(), position());
        // While the raw position is in plot space, steering is skipped for this tick, but the age
        // has already advanced.
        if (SubLevelPositions.inPlotSpace(level(), position())) return;
        // The controller is cached and only looked up again when it is missing or removed, so a
        // failed lookup is retried every tick.
        if (guidanceController == null || guidanceController.isRemoved()) {
            guidanceController = CannonMissileGuidance.findController(level(), worldPosition);
        }

        Vec3 velocity = CannonMissileGuidance.guidedVelocity(this, guidanceController, age, worldPosition);
        // A null result leaves the parent's motion unchanged for this tick.
        if (velocity == null) return;

        // The parent's queued nextVelocity is cleared so that the guided velocity is the one set,
        // and hasImpulse makes the change sync to clients.
        nextVelocity = null;
        setDeltaMovement(velocity);
        this.hasImpulse = true;
        setOrientation(velocity.normalize());
    }

    private void updateTrail() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        Vec3 pos = position();
        Vec3 velocity = getDeltaMovement();
        if (velocity.lengthSqr() > 1.0E-6D) {
            // The trail is drawn 0.35 blocks behind the round along its heading, so for a velocity
            // of (2,0,0) it sits at x minus 0.35. Near-zero motion skips the shift and does not
            // normalize a zero vector.
            pos = pos.subtract(velocity.normalize().scale(TRAIL_BACKSTEP));
        }
        serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, pos.x, pos.y, pos.z, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        serverLevel.sendParticles(ParticleTypes.SMOKE, pos.x, pos.y, pos.z, 1, 0.01D, 0.01D, 0.01D, 0.0D);
        // Flame appears only on even ticks, half as often as the smoke.
        if (this.tickCount % 2 == 0) {
            serverLevel.sendParticles(ParticleTypes.FLAME, pos.x, pos.y, pos.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    public ItemStack getItem() {
        return new ItemStack(CbcModernWarfareCompat.ATGM_MEDIUMCANNON_ROUND.get());
    }

    @Override
    protected boolean onImpact(HitResult hitResult, ImpactResult impactResult, ProjectileContext projectileContext) {
        // If the parent reports the impact as handled, it is returned as is; otherwise the server
        // detonates at the hit location, and the impact still counts as handled.
        if (super.onImpact(hitResult, impactResult, projectileContext)) return true;

        if (!level().isClientSide) {
            detonate(hitResult.getLocation());
        }
        return true;
    }
}
