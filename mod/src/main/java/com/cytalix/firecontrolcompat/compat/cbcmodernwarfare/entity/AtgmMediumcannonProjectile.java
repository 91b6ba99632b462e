/*
 * Adds guidance and a smoke trail to a HEAP medium-cannon round, and throws a metal jet when it
 * detonates. On each server tick, guidance first steers the velocity toward a stabilizer
 * controller that it finds and caches, then the inherited tick runs, then trail particles are
 * sent. On impact, if the parent does not handle the hit, the round detonates at the hit point.
 * Detonation throws the jet before the parent's explosion.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.SubLevelPositions;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CannonMissileGuidance;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.MetalJetTrigger;

import net.minecraft.core.Position;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.heap.HEAPMediumcannonProjectile;

/**
 * HEAP round with added guidance and a smoke trail.
 */
public class AtgmMediumcannonProjectile extends HEAPMediumcannonProjectile {
    /**
     * Guidance stops once the counter passes this value. Age 400 still steers and becomes 401, so
     * there are at most 401 guided ticks.
     */
    public static final int MAX_GUIDED_TICKS = 400;
    /**
     * Distance in blocks behind the round, along its velocity, where trail particles appear.
     */
    private static final double TRAIL_BACKSTEP = 0.35;
    private StabilizerControllerBlockEntity firecontrolcompat$controller;
    private int firecontrolcompat$age;
    private boolean firecontrolcompat$spawnTrail = true;

    public void markGunLaunched() {
        firecontrolcompat$gunLaunched = true;
    }

    public AtgmMediumcannonProjectile(
            EntityType<? extends AtgmMediumcannonProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        // Guidance runs before super.tick so the velocity it sets is already in place when the
        // inherited tick runs. The trail follows afterwards, at the updated position.
        if (!level().isClientSide) firecontrolcompat$updateGuidance();
        super.tick();
        if (!level().isClientSide) firecontrolcompat$updateTrail();
    }

    private boolean firecontrolcompat$gunLaunched;

    private void firecontrolcompat$updateGuidance() {
        if (firecontrolcompat$age > MAX_GUIDED_TICKS) return;
        // The counter also advances on ticks spent in plot space, where no steering happens, so
        // those ticks use up the guided budget.
        firecontrolcompat$age++;
        Vec3 pos = CannonMissileGuidance.worldPosition(level(), position());
        if (SubLevelPositions.inPlotSpace(level(), position())) {
            return;
        }
        // Caches the controller and searches again only when none is held or the held one has been
        // removed.
        if (firecontrolcompat$controller == null || firecontrolcompat$controller.isRemoved()) {
            firecontrolcompat$controller =
                CannonMissileGuidance.findController(level(), pos);
        }
        Vec3 next = CannonMissileGuidance.guidedVelocity(
            this, firecontrolcompat$controller, firecontrolcompat$age, pos);
        // A null result leaves the round's current motion unchanged for this tick.
        if (next == null) return;
        // Clears the inherited pending velocity before the guided one is applied. The orientation
        // is then aligned with the new direction.
        nextVelocity = null;
        setDeltaMovement(next);
        hasImpulse = true;
        setOrientation(next.normalize());
    }

    private void firecontrolcompat$updateTrail() {
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 pos = position();
        Vec3 trailPos = pos;
        Vec3 velocity = getDeltaMovement();
        // Below a speed of 0.001 (squared length 1e-6) the direction cannot be normalized, so the
        // trail stays at the round's own position.
        if (velocity.lengthSqr() > 1.0e-6) {
            trailPos = pos.subtract(velocity.normalize().scale(TRAIL_BACKSTEP));
        }
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, trailPos.x,
            trailPos.y, trailPos.z, 1, 0.02, 0.02, 0.02, 0.0);
        level.sendParticles(ParticleTypes.SMOKE, trailPos.x, trailPos.y,
            trailPos.z, 1, 0.01, 0.01, 0.01, 0.0);
        // Flame is added only on even ticks, halving its rate against the two smoke types.
        if (tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.FLAME, trailPos.x, trailPos.y,
                trailPos.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    @Override
    public ItemStack getItem() {
        return new ItemStack(CbcModernWarfareCompat.ATGM_MEDIUMCANNON_ROUND.get());
    }

    @Override
    protected boolean onImpact(HitResult result, AbstractCannonProjectile.ImpactResult impactResult, ProjectileContext context) {
        // If the parent reports the impact as handled, the round returns without detonating here.
        // Otherwise the server detonates at the hit location, and either way the impact counts as
        // ending the flight.
        if (super.onImpact(result, impactResult, context)) return true;
        if (!level().isClientSide) detonate(result.getLocation());
        return true;
    }

    @Override
    protected void detonate(Position position) {
        // A null position stays null, so the trigger falls back to the round's own position.
        MetalJetTrigger.throwJet(this, level(), position == null ? null :
            new Vec3(position.x(), position.y(), position.z()));
        super.detonate(position);
    }
}
