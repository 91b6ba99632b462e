// Stand-in for the fire-control mod's AcceleratingMissileIntercept: turns a direction towards another by at most an
// angle.
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

public final class AcceleratingMissileIntercept {
    private AcceleratingMissileIntercept() {
    }

    /** How an accelerating missile's speed grows: from its initial speed to the top speed over the ticks. */
    public record SpeedProfile(double initialSpeed, double maxSpeed, int accelerationTicks) {
    }

    /** The unit direction from current towards desired, turned by at most maxRadians. */
    public static Vec3 rotateTowards(Vec3 current, Vec3 desired, double maxRadians) {
        Vec3 from = current.normalize();
        Vec3 to = desired.normalize();
        double angle = Math.acos(Math.max(-1.0, Math.min(1.0, from.dot(to))));
        if (angle <= maxRadians || angle < 1.0E-9) return to;
        Vec3 axis = from.cross(to);
        if (axis.lengthSqr() < 1.0E-12) axis = Math.abs(from.y) < 0.9 ? from.cross(new Vec3(0, 1, 0)) : from.cross(new Vec3(1, 0, 0));
        axis = axis.normalize();
        double c = Math.cos(maxRadians);
        double s = Math.sin(maxRadians);
        // Rodrigues' rotation of from about axis.
        return from.scale(c).add(axis.cross(from).scale(s)).add(axis.scale(axis.dot(from) * (1 - c))).normalize();
    }
}
