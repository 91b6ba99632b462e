/*
 * Bends a cannon projectile's flight onto the aim line of a nearby stabilizer controller.
 * findController runs on the server and picks the loaded controller that has an assembled cannon
 * whose muzzle is closest to the given world position, within 32 blocks. guidedVelocity is then
 * called each tick with that controller. It returns a velocity that keeps the projectile's speed
 * and turns it toward the line running from the controller's measured aim origin along its aim
 * direction. worldPosition maps positions inside sub-levels to world space before they are
 * compared.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.CannonBallisticsCompat;
import com.hooya.stabilizedturret.content.controller.CannonMountCompat;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.SubLevelPositions;

import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

public final class CannonMissileGuidance {
    /**
     * Guidance starts only at age 3 or later. Younger projectiles get null and fly unchanged.
     */
    private static final int MIN_AGE_TICKS = 3;
    /**
     * Lateral correction speed per block of offset from the aim line.
     */
    private static final double CROSS_TRACK_GAIN = 0.08D;
    /**
     * Caps the lateral correction at 22% of current speed. For example, at speed 4 and 10 blocks
     * off the line, the limit is min(4 * 0.22, 10 * 0.08) = min(0.88, 0.8) = 0.8.
     */
    private static final double MAX_LATERAL_SPEED_RATIO = 0.22D;
    private static final double MAX_STEER_RADIANS_PER_TICK = Math.toRadians(4.0D);
    /**
     * This is 32 squared, so a muzzle must be within 32 blocks of the projectile to count.
     */
    private static final double MAX_LAUNCH_DISTANCE_SQR = 32.0D * 32.0D;

    private CannonMissileGuidance() {
    }

    /**
     * Returns null on the client, for null inputs, or when no muzzle is within range.
     */
    public static StabilizerControllerBlockEntity findController(Level level, Vec3 worldPosition) {
        if (level == null || worldPosition == null || level.isClientSide()) {
            return null;
        }

        StabilizerControllerBlockEntity nearest = null;
        // Starting the search at the range limit means any muzzle beyond 32 blocks is never
        // chosen.
        double nearestDistanceSqr = MAX_LAUNCH_DISTANCE_SQR;
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            if (controller == null || controller.isRemoved()) {
                continue;
            }
            Level controllerLevel = controller.getLevel();
            // The server is compared by reference and the dimension by key, so controllers from
            // another server instance or another dimension are skipped.
            if (controllerLevel == null
                    || controllerLevel.getServer() != level.getServer()
                    || !controllerLevel.dimension().equals(level.dimension())) {
                continue;
            }
            // A controller can have several cannon mounts. Each mount is tested separately, and
            // the controller wins if any of its muzzles is the closest.
            for (BindingRef binding : controller.getCannonMountBindings()) {
                if (!CannonMountCompat.hasAssembledCannon(controllerLevel, binding)) {
                    continue;
                }
                Vec3 muzzlePosition = CannonBallisticsCompat.getMuzzlePosition(controllerLevel, binding);
                if (muzzlePosition == null) {
                    continue;
                }
                double distanceSqr = muzzlePosition.distanceToSqr(worldPosition);
                // The comparison uses <=, so of two muzzles at an equal distance, the one scanned
                // later wins.
                if (distanceSqr <= nearestDistanceSqr) {
                    nearestDistanceSqr = distanceSqr;
                    nearest = controller;
                }
            }
        }
        return nearest;
    }

    /**
     * Returns null when guidance should not apply. The result has the same magnitude as the
     * current velocity and only its direction changes.
     */
    public static Vec3 guidedVelocity(
            AbstractCannonProjectile projectile,
            StabilizerControllerBlockEntity controller,
            int age,
            Vec3 projectilePosition
    ) {
        if (controller == null || controller.isRemoved() || age < MIN_AGE_TICKS) {
            return null;
        }

        Vec3 launchOrigin = controller.getMeasuredAimOrigin();
        Vec3 launchDirection = controller.getMeasuredAimDirection();
        // A near-zero aim direction cannot be normalized, so guidance is skipped instead.
        if (launchOrigin == null || launchDirection == null || launchDirection.lengthSqr() < 1.0E-8D) {
            return null;
        }

        Vec3 unitDirection = launchDirection.normalize();
        Vec3 currentVelocity = projectile.getDeltaMovement();
        double speed = currentVelocity.length();
        // A nearly stopped projectile is given a nominal speed of 1 so that the direction math
        // still has a usable scale.
        if (speed < 1.0E-4D) {
            speed = 1.0D;
        }

        // The projection is clamped at 0, so a projectile behind the aim origin is pulled toward
        // the origin itself rather than toward a point behind it.
        double alongTrack = Math.max(0.0D, projectilePosition.subtract(launchOrigin).dot(unitDirection));
        Vec3 linePoint = launchOrigin.add(unitDirection.scale(alongTrack));
        Vec3 projectileToLine = linePoint.subtract(projectilePosition);

        double crossDistance = projectileToLine.length();
        double lateralSpeedLimit = Math.min(speed * MAX_LATERAL_SPEED_RATIO, crossDistance * CROSS_TRACK_GAIN);
        Vec3 desiredVelocity = unitDirection.scale(speed);
        // When the projectile is already on the line, there is no lateral term and the desired
        // direction is the aim direction.
        if (crossDistance > 1.0E-6D) {
            desiredVelocity = desiredVelocity.add(projectileToLine.scale(lateralSpeedLimit / crossDistance));
        }

        Vec3 desiredDirection = desiredVelocity.normalize();
        // A near-zero velocity has no direction of its own, so the aim direction stands in for the
        // current heading.
        Vec3 currentDirection = currentVelocity.lengthSqr() < 1.0E-8D ? unitDirection : currentVelocity.normalize();
        Vec3 steeredDirection = rotateTowards(currentDirection, desiredDirection, MAX_STEER_RADIANS_PER_TICK);
        return steeredDirection.scale(speed);
    }

    public static Vec3 worldPosition(Level level, Vec3 position) {
        return level == null ? position : SubLevelPositions.worldPosition(level, position);
    }

    /**
     * Turns the unit vector from toward to by about maxRadians, using linear interpolation
     * followed by normalization. For example, a 10 degree gap with a 4 degree limit gives t = 0.4.
     */
    private static Vec3 rotateTowards(Vec3 from, Vec3 to, double maxRadians) {
        double dot = Math.max(-1.0D, Math.min(1.0D, from.dot(to)));
        double angle = Math.acos(dot);
        // Small gaps snap straight to the target direction.
        if (angle <= maxRadians || angle < 1.0E-6D) {
            return to;
        }
        double t = maxRadians / angle;
        Vec3 result = from.scale(1.0D - t).add(to.scale(t));
        // Near-opposite vectors can cancel to almost zero, in which case the heading is left
        // unchanged.
        if (result.lengthSqr() < 1.0E-8D) {
            return from;
        }
        return result.normalize();
    }
}
