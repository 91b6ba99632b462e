package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare;

import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.MetalJetProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns a metal jet when a heat round detonates, at most once per round.
 */
public final class MetalJetTrigger {
    private static final String THROWN_KEY = "firecontrolcompatMetalJet";

    private MetalJetTrigger() {}

    /**
     * Throw a molten metal-jet at the supplied world-space point. The normal
     * heat-round explosion still runs because this is called before super.detonate.
     */
    public static void throwJet(Entity projectile, Level level, Vec3 position) {
        if (projectile == null || level == null || level.isClientSide()) return;
        try {
            // The marker is kept in the round's persistent data. A second detonate call on the
            // same round returns here, so only one jet is spawned.
            if (projectile.getPersistentData().getBoolean(THROWN_KEY)) return;
            projectile.getPersistentData().putBoolean(THROWN_KEY, true);
        } catch (Throwable ignored) {
            // A failure to read or write the marker does not stop the jet.
        }
        // A null position falls back to the round's current position.
        Vec3 launchPos = position != null ? position : projectile.position();
        FireControlCompat.LOGGER.info(
            "[firecontrolcompat] heat round detonated: throwing jet round={} at={} velocity={}",
            projectile.getType().toShortString(), launchPos, projectile.getDeltaMovement());
        // The round's velocity at detonation sets the jet's direction. spawnFrom spawns nothing
        // for a zero or non-finite velocity.
        MetalJetProjectile.spawnFrom(
            level,
            launchPos,
            projectile.getDeltaMovement(),
            projectile);
    }
}
