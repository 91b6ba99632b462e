/*
 * Tags a beam-riding missile with a radar target and the controller that tracks it, then computes
 * where that missile should aim each time it asks. arm stores a pending target and controller; the
 * next applyTo call copies them into that missile's persistent data and clears them, so one arm
 * tags at most one missile. leadPoint looks up the loaded controller and its radar contact,
 * smooths the contact velocity in the missile's data and extrapolates the contact by radar lag. It
 * then picks tail or lead guidance and converts the chosen point into the missile's sub-level
 * frame. launchInterceptPoint, rangeToTarget and trackedVelocity reuse the same keys and geometry
 * for callers outside the flight loop.
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class BeamLeadMark {
    public static final String TARGET_KEY = "FireControlEyeLeadTarget";
    public static final String CONTROLLER_KEY = "FireControlEyeLeadController";
    /**
     * Upper bound in ticks on the intercept time that launchInterceptPoint accepts; it is also
     * passed to interceptionPoint.
     */
    private static final double MAX_FLIGHT_TICKS = 400.0;
    private static final double MAX_RADAR_LAG_TICKS = 3.0;
    /**
     * Weight kept from the previous smoothed velocity; the new measurement gets the remaining 0.5.
     */
    private static final double LEAD_VELOCITY_SMOOTHING = 0.5;
    /**
     * A measurement that differs from the stored velocity by more than max(2.0, 0.5 × measured
     * speed) replaces it outright. At a measured speed of 10 the limit is 5.
     */
    private static final double LEAD_VELOCITY_RESET = 2.0;
    private static final double LEAD_VELOCITY_RESET_FRACTION = 0.5;
    private static final String VELOCITY_X_KEY = "FireControlEyeLeadVelocityX";
    private static final String VELOCITY_Y_KEY = "FireControlEyeLeadVelocityY";
    private static final String VELOCITY_Z_KEY = "FireControlEyeLeadVelocityZ";
    private static final String VELOCITY_TICK_KEY = "FireControlEyeLeadVelocityTick";
    public static final double NOMINAL_TOP_SPEED = 34.0;
    public static final double TAIL_RANGE_BLOCKS = 60.0;
    public static final double STRAIGHT_LOS_DEGREES = 30.0;
    public static final String MODE_KEY = "FireControlEyeGuidanceMode";
    private static final String MODE_LOGGED_TICK_KEY = "FireControlEyeGuidanceLoggedTick";
    private static final int MODE_LOG_GAP_TICKS = 20;

    public enum Mode {
        TAIL,
        LEAD
    }

    public static String modeName(Mode mode) {
        return mode == Mode.TAIL ? "tail" : "lead";
    }


    /**
     * Within 60 blocks this always returns LEAD, which also covers a zero offset before normalize
     * is reached. Farther out, a stationary or unusable velocity gives TAIL. The absolute dot
     * product folds the angle into 0–90°. A target 100 blocks off moving straight away or straight
     * toward gives 0° and TAIL. One crossing at right angles gives 90° and LEAD.
     */
    public static Mode modeFor(Vec3 missilePos, Vec3 targetPos, Vec3 targetVelocity) {
        if (missilePos == null || targetPos == null) return Mode.LEAD;
        Vec3 towardTarget = targetPos.subtract(missilePos);
        if (towardTarget.length() <= TAIL_RANGE_BLOCKS) return Mode.LEAD;
        if (targetVelocity == null || !finite(targetVelocity) || targetVelocity.lengthSqr() < 1.0e-8) {
            return Mode.TAIL;
        }
        double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0,
                Math.abs(towardTarget.normalize().dot(targetVelocity.normalize()))))));
        return angle < STRAIGHT_LOS_DEGREES ? Mode.TAIL : Mode.LEAD;
    }

    /**
     * Returns the same folded angle as modeFor, or NaN when it is undefined; leadPoint passes it
     * only to the log.
     */
    public static double losAngleDegrees(Vec3 missilePos, Vec3 targetPos, Vec3 targetVelocity) {
        if (missilePos == null || targetPos == null || targetVelocity == null
                || !finite(targetVelocity) || targetVelocity.lengthSqr() < 1.0e-8) return Double.NaN;
        Vec3 towardTarget = targetPos.subtract(missilePos);
        if (towardTarget.lengthSqr() < 1.0e-8) return Double.NaN;
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0,
                Math.abs(towardTarget.normalize().dot(targetVelocity.normalize()))))));
    }

    /**
     * The mode name is written on every call. A log line is emitted when the mode changes, when no
     * logged tick exists yet, or when at least 20 ticks have passed since the last one. Any
     * exception is swallowed so logging cannot disturb guidance.
     */
    public static void reportMode(BeamRidingMissileEntity missile, Mode mode, double distance,
                                  double angle, UUID targetUuid) {
        if (missile == null || mode == null) return;
        try {
            var data = missile.getPersistentData();
            String name = modeName(mode);
            boolean changed = !name.equals(data.getString(MODE_KEY));
            data.putString(MODE_KEY, name);
            int now = missile.tickCount;
            boolean due = !data.contains(MODE_LOGGED_TICK_KEY)
                    || now - data.getInt(MODE_LOGGED_TICK_KEY) >= MODE_LOG_GAP_TICKS;
            if (!changed && !due) return;
            data.putInt(MODE_LOGGED_TICK_KEY, now);
            FireControlCompat.LOGGER.info("maid guidance: mode={} dist={} angle={} target={} round={}",
                    name, String.format(Locale.ROOT, "%.1f", distance),
                    Double.isFinite(angle) ? String.format(Locale.ROOT, "%.1f", angle) : "n/a",
                    targetUuid, missile.getId());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Weak keys let discarded missile entities drop out without explicit removal; the Boolean
     * value carries no meaning.
     */
    private static final Map<BeamRidingMissileEntity, Boolean> MARKED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static UUID pendingTarget;
    /**
     * Long.MIN_VALUE marks "no pending controller", since a real position is stored as its packed
     * long.
     */
    private static long pendingController = Long.MIN_VALUE;

    private BeamLeadMark() {
    }

    /**
     * Returns a fresh list holding only tagged missiles that are still alive and not removed.
     */
    public static List<BeamRidingMissileEntity> markedRounds() {
        List<BeamRidingMissileEntity> alive = new ArrayList<>();
        for (BeamRidingMissileEntity m : MARKED.keySet()) if (m != null && !m.isRemoved() && m.isAlive()) alive.add(m);
        return alive;
    }

    /**
     * A null controller or target cancels any pending tag rather than storing half of one.
     */
    public static synchronized void arm(BlockPos controller, UUID targetUuid) {
        if (controller == null || targetUuid == null) {
            clear();
            return;
        }
        pendingController = controller.asLong();
        pendingTarget = targetUuid;
    }

    public static synchronized void clear() {
        pendingTarget = null;
        pendingController = Long.MIN_VALUE;
    }

    /**
     * Does nothing unless arm supplied both values. Clearing afterwards means only the first
     * missile applied after arm receives the tag.
     */
    public static synchronized void applyTo(BeamRidingMissileEntity missile) {
        if (missile == null || pendingTarget == null || pendingController == Long.MIN_VALUE) return;
        CompoundTag data = missile.getPersistentData();
        data.putUUID(TARGET_KEY, pendingTarget);
        data.putLong(CONTROLLER_KEY, pendingController);
        MARKED.put(missile, Boolean.TRUE);
        clear();
    }

    /**
     * Returns null when the missile is untagged, the controller is not loaded, the contact is
     * gone, or no usable aim point lies ahead of the missile.
     */
    public static Vec3 leadPoint(BeamRidingMissileEntity missile) {
        if (missile == null) return null;
        var data = missile.getPersistentData();
        if (!data.hasUUID(TARGET_KEY) || !data.contains(CONTROLLER_KEY)) return null;
        BlockPos controllerPos = BlockPos.of(data.getLong(CONTROLLER_KEY));
        StabilizerControllerBlockEntity controller =
                ControllerTracker.findLoadedForMissile(missile, controllerPos, null, false);
        if (controller == null) return null;

        StabilizerControllerBlockEntity.RadarContact contact =
                controller.getRadarContact(data.getUUID(TARGET_KEY));
        if (contact == null) return null;

        Vec3 missileWorld = worldPosition(missile);
        Vec3 center = contact.center();
        Vec3 velocity = contact.velocity();
        if (center == null || missileWorld == null) return null;
        if (velocity == null || !finite(velocity)) velocity = Vec3.ZERO;
        // Smoothing happens before extrapolation so that liveCenter and the intercept both use the
        // filtered velocity.
        velocity = smoothedVelocity(missile, velocity);

        Vec3 track = liveCenter(controller, center, velocity);
        // Mode and range are measured from the radar origin when the controller reports a finite
        // one, otherwise from the missile itself.
        Vec3 mountOrigin = mountReference(controller, missileWorld);
        Mode mode = modeFor(mountOrigin, track, velocity);
        double range = track.distanceTo(mountOrigin);
        UUID targetUuid = data.getUUID(TARGET_KEY);
        reportMode(missile, mode, range,
                losAngleDegrees(mountOrigin, track, velocity), targetUuid);

        // In tail mode the missile aims straight at the current track, so the same point serves as
        // primary and fallback.
        if (mode == Mode.TAIL) {
            return usableAim(missile, toMissileSpace(missile, track),
                    toMissileSpace(missile, track));
        }
        Vec3 predicted = missile.interceptionPoint(
                missileWorld, track, velocity, MAX_FLIGHT_TICKS);
        // The predicted intercept is preferred, falling back to the current track when no
        // prediction exists or it lies behind the missile.
        return usableAim(missile, toMissileSpace(missile, predicted == null ? track : predicted),
                toMissileSpace(missile, track));
    }

    private static Vec3 mountReference(StabilizerControllerBlockEntity controller, Vec3 missileWorld) {
        try {
            Vec3 mount = controller == null ? null : controller.getRadarOrigin();
            return mount != null && finite(mount) ? mount : missileWorld;
        } catch (Throwable ignored) {
            return missileWorld;
        }
    }

    /**
     * A missile with almost no motion has no meaningful nose direction, so the primary point is
     * accepted unchecked.
     */
    private static Vec3 usableAim(BeamRidingMissileEntity missile, Vec3 primary, Vec3 fallback) {
        Vec3 nose = missile.getDeltaMovement();
        if (nose.lengthSqr() < 1.0e-8) return primary;
        if (aheadOfNose(missile, primary, nose)) return primary;
        if (aheadOfNose(missile, fallback, nose)) return fallback;
        return null;
    }

    private static boolean aheadOfNose(BeamRidingMissileEntity missile, Vec3 point, Vec3 nose) {
        // A positive dot product means the point lies within 90° of the direction of travel. Both
        // the point and position() are in the missile's own frame.
        return point != null && point.subtract(missile.position()).dot(nose) > 0.0;
    }

    // Extrapolates the radar contact by the ticks elapsed since the last scan, capped at a few ticks.
    private static Vec3 liveCenter(StabilizerControllerBlockEntity controller, Vec3 center,
                                   Vec3 velocity) {
        if (center == null || velocity == null || velocity.lengthSqr() < 1.0e-8) return center;
        var level = controller.getLevel();
        long scanTick = RadarEmitters.scanTick(controller);
        // This check comes before the subtraction, because subtracting Long.MIN_VALUE from the
        // game time would overflow.
        if (level == null || scanTick == Long.MIN_VALUE) return center;
        // Lag is clamped to 0–3 ticks. With a scan at tick 100 and game time 105, the lag is 3 and
        // the center moves by three ticks of velocity.
        double lag = Math.min(MAX_RADAR_LAG_TICKS, Math.max(0.0, level.getGameTime() - scanTick));
        if (lag <= 0.0) return center;
        return center.add(velocity.scale(lag));
    }

    private static Vec3 worldPosition(BeamRidingMissileEntity missile) {
        Vec3 position = missile.position();
        if (position == null) return null;
        try {
            // Radar contacts are in world coordinates, so a missile inside a sub-level is
            // projected out before distances are compared. Any failure keeps the raw position.
            Vec3 world = Sable.HELPER.projectOutOfSubLevel(missile.level(), position);
            return world != null && finite(world) ? world : position;
        } catch (Throwable ignored) {
            return position;
        }
    }

    private static Vec3 toMissileSpace(BeamRidingMissileEntity missile, Vec3 world) {
        if (world == null) return null;
        try {
            SubLevel container = Sable.HELPER.getContaining(missile);
            if (container == null) return world;
            Vector3d point = new Vector3d(world.x, world.y, world.z);
            // The inverse of the container's pose maps the world point into the sub-level frame
            // the missile moves in; without a container the world frame already applies.
            container.logicalPose().transformPositionInverse(point);
            return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z)
                    ? new Vec3(point.x, point.y, point.z)
                    : world;
        } catch (Throwable ignored) {
            return world;
        }
    }

    /**
     * Distance from the missile to the raw contact center, with no smoothing or lag extrapolation.
     * It is NaN whenever any lookup fails.
     */
    public static double rangeToTarget(BeamRidingMissileEntity missile) {
        if (missile == null) return Double.NaN;
        try {
            var data = missile.getPersistentData();
            if (!data.hasUUID(TARGET_KEY) || !data.contains(CONTROLLER_KEY)) return Double.NaN;
            StabilizerControllerBlockEntity controller = ControllerTracker.findLoadedForMissile(
                    missile, BlockPos.of(data.getLong(CONTROLLER_KEY)), null, false);
            StabilizerControllerBlockEntity.RadarContact contact = controller == null
                    ? null : controller.getRadarContact(data.getUUID(TARGET_KEY));
            Vec3 world = worldPosition(missile);
            return contact == null || contact.center() == null || world == null
                    ? Double.NaN
                    : world.distanceTo(contact.center());
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    /**
     * Speed of the last stored smoothed velocity, or NaN before leadPoint has smoothed one.
     */
    public static double trackedVelocity(BeamRidingMissileEntity missile) {
        if (missile == null) return Double.NaN;
        CompoundTag data = missile.getPersistentData();
        if (!data.contains(VELOCITY_X_KEY)) return Double.NaN;
        return new Vec3(data.getDouble(VELOCITY_X_KEY), data.getDouble(VELOCITY_Y_KEY),
                data.getDouble(VELOCITY_Z_KEY)).length();
    }


    // Solves |d + vel * t| = s * t for the intercept time t and returns the target position at that time.
    public static Vec3 launchInterceptPoint(Vec3 launchPos, Vec3 targetPos, Vec3 targetVelocity,
                                            double missileSpeed) {
        if (launchPos == null || targetPos == null) return null;
        Vec3 vel = (targetVelocity == null || !finite(targetVelocity)) ? Vec3.ZERO : targetVelocity;
        // Speeds are in blocks per tick; a non-positive missile speed falls back to 34.
        double s = missileSpeed > 0.0 ? missileSpeed : NOMINAL_TOP_SPEED;
        Vec3 d = targetPos.subtract(launchPos);
        double a = vel.lengthSqr() - s * s;
        double b = 2.0 * d.dot(vel);
        double c = d.lengthSqr();
        double t;
        // When target and missile speeds nearly match, the equation becomes linear. Then t = -c/b
        // is positive only if b < 0, meaning the target is closing.
        if (Math.abs(a) < 1.0e-6) {
            if (Math.abs(b) < 1.0e-6) return null;
            t = -c / b;
        } else {
            double disc = b * b - 4.0 * a * c;
            if (disc < 0.0) return null;
            double sq = Math.sqrt(disc);
            double t1 = (-b - sq) / (2.0 * a);
            double t2 = (-b + sq) / (2.0 * a);
            // The smallest positive root is taken. For a target 100 blocks away and stationary at
            // speed 34, a = -1156, b = 0 and c = 10000, so the roots are ±2.94. t1 = 2.94 is
            // chosen, matching 100 / 34.
            t = (t1 > 0.0 && (t2 <= 0.0 || t1 < t2)) ? t1 : t2;
        }
        if (!Double.isFinite(t) || t < 0.0 || t > MAX_FLIGHT_TICKS) return null;
        return targetPos.add(vel.scale(t));
    }

    private static Vec3 smoothedVelocity(BeamRidingMissileEntity missile, Vec3 measured) {
        CompoundTag data = missile.getPersistentData();
        int now = missile.tickCount;
        // A value already stored this tick is returned unchanged, so several calls in one tick do
        // not blend repeatedly.
        if (data.contains(VELOCITY_TICK_KEY) && data.getInt(VELOCITY_TICK_KEY) == now
                && data.contains(VELOCITY_X_KEY)) {
            return new Vec3(data.getDouble(VELOCITY_X_KEY), data.getDouble(VELOCITY_Y_KEY),
                    data.getDouble(VELOCITY_Z_KEY));
        }

        Vec3 velocity = measured;
        if (data.contains(VELOCITY_X_KEY)) {
            Vec3 previous = new Vec3(
                    data.getDouble(VELOCITY_X_KEY),
                    data.getDouble(VELOCITY_Y_KEY),
                    data.getDouble(VELOCITY_Z_KEY));
            // With a previous velocity of (10,0,0), a measured (12,0,0) differs by 2 against a
            // limit of 6 and blends to (11,0,0). A measured (-10,0,0) differs by 20 against a
            // limit of 5 and is taken as is.
            if (previous.subtract(measured).length()
                    > Math.max(LEAD_VELOCITY_RESET, measured.length() * LEAD_VELOCITY_RESET_FRACTION)) {
                velocity = measured;
            } else {
                velocity = previous.scale(LEAD_VELOCITY_SMOOTHING)
                        .add(measured.scale(1.0 - LEAD_VELOCITY_SMOOTHING));
            }
        }

        // Only finite results are stored, so one bad value cannot persist into later blends.
        if (finite(velocity)) {
            data.putDouble(VELOCITY_X_KEY, velocity.x);
            data.putDouble(VELOCITY_Y_KEY, velocity.y);
            data.putDouble(VELOCITY_Z_KEY, velocity.z);
            data.putInt(VELOCITY_TICK_KEY, now);
        }
        return velocity;
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }
}
