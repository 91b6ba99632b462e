/*
 * Tags a beam-riding missile with a radar target and the controller that fired it, then computes
 * where it should steer each time it is asked. arm stores a one-shot pending target and
 * controller, applyTo copies them into the next missile's persistent data and clears them, and
 * markedRounds lists the live tagged missiles. leadPoint reads those tags and fetches the
 * controller's radar contact. It then smooths the contact velocity, pushes the contact forward by
 * radar lag, asks the missile for an intercept point and converts it into the missile's sub-level
 * space. launchInterceptPoint solves the same intercept before launch from a given speed.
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
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** 记住下一发导弹要锁定的目标和发射控制器，导弹飞行中从雷达读取目标位置。 */
public final class BeamLeadMark {
    public static final String TARGET_KEY = "FireControlEyeLeadTarget";
    public static final String CONTROLLER_KEY = "FireControlEyeLeadController";
    /**
     * The cap is 400 ticks. Intercepts further out are rejected, and the missile's own intercept
     * solver is given the same cap.
     */
    private static final double MAX_FLIGHT_TICKS = 20.0 * 20.0;
    /**
     * Extrapolation from a stale radar scan is capped at this many ticks.
     */
    private static final double MAX_RADAR_LAG_TICKS = 3.0;
    /**
     * Weight of the previous velocity when it is blended with a new measurement.
     */
    private static final double LEAD_VELOCITY_SMOOTHING = 0.5;
    /**
     * A new measurement that differs from the stored one by more than the larger of this value or
     * half its own speed replaces it outright instead of being blended.
     */
    private static final double LEAD_VELOCITY_RESET = 2.0;
    private static final double LEAD_VELOCITY_RESET_FRACTION = 0.5;
    private static final String VELOCITY_X_KEY = "FireControlEyeLeadVelocityX";
    private static final String VELOCITY_Y_KEY = "FireControlEyeLeadVelocityY";
    private static final String VELOCITY_Z_KEY = "FireControlEyeLeadVelocityZ";
    private static final String VELOCITY_TICK_KEY = "FireControlEyeLeadVelocityTick";
    /**
     * Default missile speed, in the same per-tick units as the velocities. launchInterceptPoint
     * uses it when given a non-positive speed.
     */
    public static final double NOMINAL_TOP_SPEED = 34.0;
    /**
     * Weak keys let missiles drop out once nothing else references them. The synchronized wrapper
     * lets applyTo and markedRounds run from different threads.
     */
    private static final Map<BeamRidingMissileEntity, Boolean> MARKED =
        Collections.synchronizedMap(new WeakHashMap<>());
    private static UUID pendingTarget;
    /**
     * Long.MIN_VALUE marks that nothing is armed; applyTo checks it together with a null target.
     */
    private static long pendingController = Long.MIN_VALUE;

    private BeamLeadMark() {
    }

    public static List<BeamRidingMissileEntity> markedRounds() {
        List<BeamRidingMissileEntity> rounds = new ArrayList<>();
        for (BeamRidingMissileEntity missile : MARKED.keySet()) {
            if (missile != null && !missile.isRemoved() && missile.isAlive()) rounds.add(missile);
        }
        return rounds;
    }

    /**
     * Null input disarms rather than storing a half-filled mark.
     */
    public static synchronized void arm(BlockPos controllerPos, UUID targetUuid) {
        if (controllerPos == null || targetUuid == null) {
            clear();
            return;
        }
        pendingController = controllerPos.asLong();
        pendingTarget = targetUuid;
    }

    public static synchronized void clear() {
        pendingTarget = null;
        pendingController = Long.MIN_VALUE;
    }

    public static synchronized void applyTo(BeamRidingMissileEntity missile) {
        if (missile == null || pendingTarget == null || pendingController == Long.MIN_VALUE) return;
        CompoundTag data = missile.getPersistentData();
        data.putUUID(TARGET_KEY, pendingTarget);
        data.putLong(CONTROLLER_KEY, pendingController);
        MARKED.put(missile, Boolean.TRUE);
        // Clearing here makes each arm apply to a single missile only. Later missiles stay
        // unmarked until arm is called again.
        clear();
    }

    public static Vec3 leadPoint(BeamRidingMissileEntity missile) {
        if (missile == null) return null;
        CompoundTag data = missile.getPersistentData();
        // Returns null when the missile is untagged, its controller is not loaded, the contact is
        // gone or positions are missing, so callers must handle null.
        if (!data.hasUUID(TARGET_KEY) || !data.contains(CONTROLLER_KEY)) return null;
        StabilizerControllerBlockEntity controller = ControllerTracker.findLoadedForMissile(
            missile, BlockPos.of(data.getLong(CONTROLLER_KEY)), null, false
        );
        if (controller == null) return null;
        StabilizerControllerBlockEntity.RadarContact contact =
            controller.getRadarContact(data.getUUID(TARGET_KEY));
        if (contact == null) return null;

        Vec3 eye = worldPosition(missile);
        Vec3 center = contact.center();
        Vec3 velocity = contact.velocity();
        if (center == null || eye == null) return null;
        // A missing or non-finite radar velocity is treated as a stationary target.
        if (velocity == null || !finite(velocity)) velocity = Vec3.ZERO;
        velocity = smoothedVelocity(missile, velocity);

        Vec3 trackedCenter = liveCenter(controller, center, velocity);
        Vec3 aim = missile.interceptionPoint(eye, trackedCenter, velocity, MAX_FLIGHT_TICKS);
        // Falls back to the extrapolated centre when the missile finds no intercept. Both points
        // are converted to missile space before the ahead check.
        return usableAim(missile, toMissileSpace(missile, aim == null ? trackedCenter : aim),
            toMissileSpace(missile, trackedCenter));
    }

    private static Vec3 usableAim(BeamRidingMissileEntity missile, Vec3 leadPoint, Vec3 trackedCenter) {
        Vec3 velocity = missile.getDeltaMovement();
        // A missile that is barely moving has no heading to test, so the lead point is accepted as
        // is.
        if (velocity.lengthSqr() < 1e-8) return leadPoint;
        if (aheadOfNose(missile, leadPoint, velocity)) return leadPoint;
        if (aheadOfNose(missile, trackedCenter, velocity)) return trackedCenter;
        // Returns null when both points lie behind the missile's direction of travel, so it never
        // steers back toward a point it has already passed.
        return null;
    }

    private static boolean aheadOfNose(BeamRidingMissileEntity missile, Vec3 point, Vec3 velocity) {
        // A positive dot product between the offset to the point and the velocity means the point
        // is in front of the missile.
        return point != null && point.subtract(missile.position()).dot(velocity) > 0.0;
    }

    private static Vec3 liveCenter(StabilizerControllerBlockEntity controller, Vec3 center, Vec3 velocity) {
        if (center == null || velocity == null || velocity.lengthSqr() < 1e-8) return center;
        Level level = controller.getLevel();
        long tick = RadarEmitters.scanTick(controller);
        if (level == null || tick == Long.MIN_VALUE) return center;
        // For example, a scan taken 5 ticks ago gives a lag of min(3, 5) = 3, so the centre moves
        // by 3 times the velocity. A scan tick in the future gives a lag of 0 and leaves the
        // centre unchanged.
        double lag = Math.min(MAX_RADAR_LAG_TICKS, Math.max(0.0, level.getGameTime() - tick));
        return lag <= 0.0 ? center : center.add(velocity.scale(lag));
    }

    private static Vec3 worldPosition(BeamRidingMissileEntity missile) {
        Vec3 pos = missile.position();
        if (pos == null) return null;
        try {
            // Projects out of any sub-level so that distance and intercept use world coordinates.
            // A failed or non-finite projection keeps the raw position.
            Vec3 projected = Sable.HELPER.projectOutOfSubLevel(missile.level(), pos);
            return projected != null && finite(projected) ? projected : pos;
        } catch (Throwable ignored) {
            return pos;
        }
    }

    // 把世界坐标逆变换到导弹所在子层级的本地坐标；不在子层级中时原样返回。
    private static Vec3 toMissileSpace(BeamRidingMissileEntity missile, Vec3 worldPoint) {
        if (worldPoint == null) return null;
        try {
            SubLevel subLevel = Sable.HELPER.getContaining(missile);
            if (subLevel == null) return worldPoint;
            Vector3d local = new Vector3d(worldPoint.x, worldPoint.y, worldPoint.z);
            subLevel.logicalPose().transformPositionInverse(local);
            if (!Double.isFinite(local.x) || !Double.isFinite(local.y) || !Double.isFinite(local.z)) {
                return worldPoint;
            }
            return new Vec3(local.x, local.y, local.z);
        } catch (Throwable ignored) {
            return worldPoint;
        }
    }

    public static double rangeToTarget(BeamRidingMissileEntity missile) {
        if (missile == null) return Double.NaN;
        try {
            CompoundTag data = missile.getPersistentData();
            if (!data.hasUUID(TARGET_KEY) || !data.contains(CONTROLLER_KEY)) return Double.NaN;
            StabilizerControllerBlockEntity controller = ControllerTracker.findLoadedForMissile(
                missile, BlockPos.of(data.getLong(CONTROLLER_KEY)), null, false
            );
            StabilizerControllerBlockEntity.RadarContact contact =
                controller == null ? null : controller.getRadarContact(data.getUUID(TARGET_KEY));
            Vec3 eye = worldPosition(missile);
            if (contact == null || contact.center() == null || eye == null) return Double.NaN;
            // Straight-line distance to the last radar centre, without lag extrapolation. NaN
            // means there is no usable contact.
            return eye.distanceTo(contact.center());
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    public static double trackedVelocity(BeamRidingMissileEntity missile) {
        if (missile == null) return Double.NaN;
        CompoundTag data = missile.getPersistentData();
        // Reads the last stored smoothed velocity, so the result is NaN until leadPoint has run
        // for this missile.
        if (!data.contains(VELOCITY_X_KEY)) return Double.NaN;
        return new Vec3(
            data.getDouble(VELOCITY_X_KEY),
            data.getDouble(VELOCITY_Y_KEY),
            data.getDouble(VELOCITY_Z_KEY)
        ).length();
    }

    /** 按给定导弹速度（无效时用标称速度）估算的发射拦截点，超出最大飞行时间时返回 null。 */
    public static Vec3 launchInterceptPoint(Vec3 shooter, Vec3 target, Vec3 targetVelocity, double speed) {
        if (shooter == null || target == null) return null;
        Vec3 targetVel = targetVelocity == null || !finite(targetVelocity) ? Vec3.ZERO : targetVelocity;
        double missileSpeed = speed > 0.0 ? speed : NOMINAL_TOP_SPEED;
        Vec3 offset = target.subtract(shooter);
        // Solves |offset + v t| = s t, which gives (|v|² − s²)t² + 2(offset·v)t + |offset|² = 0.
        // For example, a stationary target 340 away at speed 34 gives a = −1156, b = 0 and c =
        // 115600, so the roots are 10 and −10 and the time is 10 ticks.
        double a = targetVel.lengthSqr() - missileSpeed * missileSpeed;
        double b = 2.0 * offset.dot(targetVel);
        double c = offset.lengthSqr();
        double time;
        // When the target speed equals the missile speed the equation becomes linear. If b is also
        // zero there is no solution.
        if (Math.abs(a) < 1e-6) {
            if (Math.abs(b) < 1e-6) return null;
            time = -c / b;
        } else {
            double discriminant = b * b - 4.0 * a * c;
            if (discriminant < 0.0) return null;
            double root = Math.sqrt(discriminant);
            double first = (-b - root) / (2.0 * a);
            double second = (-b + root) / (2.0 * a);
            // Picks the smaller positive root. If neither root is positive, the negative result is
            // rejected by the check below.
            time = first > 0.0 && (second <= 0.0 || first < second) ? first : second;
        }
        if (!Double.isFinite(time) || time < 0.0 || time > MAX_FLIGHT_TICKS) return null;
        return target.add(targetVel.scale(time));
    }

    private static Vec3 smoothedVelocity(BeamRidingMissileEntity missile, Vec3 measured) {
        CompoundTag data = missile.getPersistentData();
        int now = missile.tickCount;
        // A second call in the same missile tick returns the stored value, so smoothing is applied
        // only once per tick.
        if (data.contains(VELOCITY_TICK_KEY)
            && data.getInt(VELOCITY_TICK_KEY) == now
            && data.contains(VELOCITY_X_KEY)) {
            return new Vec3(
                data.getDouble(VELOCITY_X_KEY),
                data.getDouble(VELOCITY_Y_KEY),
                data.getDouble(VELOCITY_Z_KEY)
            );
        }

        Vec3 smoothed = measured;
        if (data.contains(VELOCITY_X_KEY)) {
            Vec3 old = new Vec3(
                data.getDouble(VELOCITY_X_KEY),
                data.getDouble(VELOCITY_Y_KEY),
                data.getDouble(VELOCITY_Z_KEY)
            );
            if (old.subtract(measured).length()
                > Math.max(LEAD_VELOCITY_RESET, measured.length() * LEAD_VELOCITY_RESET_FRACTION)) {
                smoothed = measured;
            } else {
                smoothed = old.scale(LEAD_VELOCITY_SMOOTHING)
                    .add(measured.scale(1.0 - LEAD_VELOCITY_SMOOTHING));
            }
        }
        // Non-finite results are returned but not stored, which leaves the previous state in place
        // for the next tick.
        if (finite(smoothed)) {
            data.putDouble(VELOCITY_X_KEY, smoothed.x);
            data.putDouble(VELOCITY_Y_KEY, smoothed.y);
            data.putDouble(VELOCITY_Z_KEY, smoothed.z);
            data.putInt(VELOCITY_TICK_KEY, now);
        }
        return smoothed;
    }

    private static boolean finite(Vec3 vec) {
        return Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }
}
