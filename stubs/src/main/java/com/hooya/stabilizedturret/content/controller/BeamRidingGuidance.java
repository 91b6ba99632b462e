// Stand-in for the fire-control mod's BeamRidingGuidance: turns a beam-riding missile toward the beam by a limited
// angle each tick.
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class BeamRidingGuidance {
    /** The turn limit per tick, in radians. */
    private static final double MAX_TURN = Math.toRadians(4.0);

    private BeamRidingGuidance() {
    }

    /** Steers the missile toward the point, keeping its speed. */
    public static void guide(Entity missile, Vec3 point) {
        Vec3 velocity = missile.getDeltaMovement();
        Vec3 toward = point.subtract(missile.position());
        if (velocity.lengthSqr() < 1.0E-12 || toward.lengthSqr() < 1.0E-12) return;
        missile.setDeltaMovement(AcceleratingMissileIntercept.rotateTowards(velocity, toward, MAX_TURN).scale(velocity.length()));
    }
}
