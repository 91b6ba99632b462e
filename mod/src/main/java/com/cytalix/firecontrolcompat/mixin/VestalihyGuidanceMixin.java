/*
 * Takes over per-tick steering of a guided round once one of several fire-control flags is set in
 * its persistent data, and cancels the native guideMissile body. On each such tick it stores a
 * recovery reference to the controlling computer once and lets the turret mod note the tick. It
 * ramps the world-space speed toward the round's cruise speed, keeps the current direction of
 * travel (or the look direction when almost still), and turns the round to face it. Inside a Sable
 * sub-level, directions are converted between world space and the sub-level's pose, and any Sable
 * failure falls back to world space.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.VestalihyBridge;
import com.vestalihy.entity.PturEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PturEntity.class)
public abstract class VestalihyGuidanceMixin {
    /**
     * Setting any one of these persistent-data booleans hands the round's flight to this mixin.
     */
    private static final String[] FLIGHT_FLAGS = {
            "CreateFireControlGuided", "CreateFireControlAaGuided",
            "CreateFireControlAircraftGuided", "CreateFireControlCruiseGuided",
            "CreateFireControlBallisticGuided"
    };
    private static final String GUIDANCE_LOGGED = "CreateFireControlVestalihyGuidanceLogged";
    /**
     * These keys let the round find its controlling computer again: the packed block position, the
     * sub-level UUID, and whether that UUID was recorded.
     */
    private static final String RECOVERY_TAG = "CreateFireControlGuidedController";
    private static final String RECOVERY_SUBLEVEL_TAG = "CreateFireControlGuidedControllerSubLevel";
    private static final String RECOVERY_SUBLEVEL_KNOWN_TAG = "CreateFireControlGuidedControllerSubLevelKnown";
    /**
     * This is the speed gained per guided tick until cruise speed is reached. For example, speed
     * 0.5 with cruise 0.8 becomes 0.62, then 0.74, then 0.8 once min caps 0.86.
     */
    private static final double ACCELERATION = 0.12;

    @Shadow
    protected abstract double getMaxSpeed();

    @Inject(method = "guideMissile", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$fireControlGuidance(CallbackInfo callbackInfo) {
        PturEntity round = (PturEntity) (Object) this;
        // Rounds that are not guided missiles, or that carry no fire-control flag, fall through to
        // the native guideMissile.
        if (!VestalihyBridge.isGuidedMissile(round) || !isFlownByFireControl(round.getPersistentData()))
            return;

        rememberRecoveryReference(round);
        MianbaoMissileCompat.noteNativeMissileTick(round);

        SubLevel subLevel = containingSubLevel(round);
        Vec3 world = MianbaoMissileCompat.getWorldVelocity(round);
        double speed = world.length();
        double cruise = getMaxSpeed();
        // A round already faster than cruise speed keeps that speed, because the ramp only ever
        // raises it.
        if (speed < cruise)
            speed = Math.min(cruise, speed + ACCELERATION);

        // Below a squared length of 1e-8 (a speed of about 1e-4), normalizing is unreliable, so
        // the round's look direction, turned into world space, supplies the heading.
        Vec3 heading = world.lengthSqr() < 1.0E-8 ? worldLookDirection(round, subLevel) : world.normalize();
        Vec3 velocity = heading.scale(speed);
        MianbaoMissileCompat.setWorldVelocity(round, velocity);
        reportFirstGuidedTick(round, subLevel, heading, speed);

        faceFlightDirection(round, subLevel, heading);
        // Cancelling skips the native guidance so it cannot overwrite the velocity and rotation
        // set above.
        callbackInfo.cancel();
    }

    /**
     * Rotation is set in the round's own frame, so a world heading is first mapped into sub-level
     * space. Yaw is atan2(-x, z) and pitch is atan2(-y, horizontal). For example, (0,0,1) gives
     * yaw 0 and pitch 0, (-1,0,0) gives yaw 90, and straight up gives pitch -90.
     */
    private static void faceFlightDirection(PturEntity round, SubLevel subLevel, Vec3 worldHeading) {
        Vec3 local = subLevel == null ? worldHeading : safeNormalInverse(subLevel, worldHeading);
        double horizontal = Math.sqrt(local.x * local.x + local.z * local.z);
        float yaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-local.x, local.z)));
        float pitch = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-local.y, horizontal)));

        round.setYRot(yaw);
        round.setXRot(pitch);
        // The previous-tick rotations are set to the same values so rendering does not interpolate
        // from the old facing. hasImpulse marks the motion change to be sent to clients.
        round.yRotO = yaw;
        round.xRotO = pitch;
        round.hasImpulse = true;
    }

    /**
     * The look angle is in the round's own frame. With a sub-level it is rotated into world space,
     * and the local vector is returned if the result is near zero or Sable throws.
     */
    private static Vec3 worldLookDirection(PturEntity round, SubLevel subLevel) {
        Vec3 local = round.getLookAngle();
        if (subLevel == null)
            return local;
        try {
            Vec3 world = subLevel.logicalPose().transformNormal(local);
            return world.lengthSqr() < 1.0E-8 ? local : world;
        } catch (Throwable missingSableRuntime) {
            return local;
        }
    }

    /**
     * A null result means world space, either because no sub-level holds the round or because the
     * Sable call failed.
     */
    private static SubLevel containingSubLevel(PturEntity round) {
        try {
            return Sable.HELPER.getContaining(round);
        } catch (Throwable sableApiDrift) {
            return null;
        }
    }

    /**
     * Returns the world vector unchanged when the inverse transform throws or produces a near-zero
     * vector, so the caller gets a direction rather than an exception.
     */
    private static Vec3 safeNormalInverse(SubLevel subLevel, Vec3 world) {
        try {
            Vec3 local = subLevel.logicalPose().transformNormalInverse(world);
            return local.lengthSqr() < 1.0E-8 ? world : local;
        } catch (Throwable missingSableRuntime) {
            return world;
        }
    }

    /**
     * Logs only once per round: the persistent flag makes every later tick return early.
     */
    private static void reportFirstGuidedTick(PturEntity round, SubLevel subLevel, Vec3 heading, double speed) {
        CompoundTag data = round.getPersistentData();
        if (data.getBoolean(GUIDANCE_LOGGED))
            return;

        data.putBoolean(GUIDANCE_LOGGED, true);
        FireControlCompat.LOGGER.info(
            "vestalihy round {} guided in {} space: direction={} velocity={} speed={}",
            round.getId(), subLevel == null ? "world" : "plot", heading, round.getDeltaMovement(), speed
        );
    }

    /**
     * getBoolean reads a missing key as false, so rounds without any listed flag keep native
     * guidance.
     */
    private static boolean isFlownByFireControl(CompoundTag data) {
        for (String flag : FLIGHT_FLAGS) {
            if (data.getBoolean(flag))
                return true;
        }
        return false;
    }

    /**
     * The RECOVERY_TAG check makes the position a one-time write, while a round whose controller
     * cannot be found yet tries again next tick. The separate known flag records whether a
     * sub-level UUID exists. Runtime and linkage errors are swallowed so guidance goes on without
     * the reference.
     */
    private static void rememberRecoveryReference(PturEntity round) {
        try {
            CompoundTag data = round.getPersistentData();
            if (data.contains(RECOVERY_TAG))
                return;

            StabilizerControllerBlockEntity controller = ControllerTracker.findForMianbaoMissile(round);
            if (controller == null)
                return;

            UUID subLevel = ControllerTracker.controllerSubLevelId(controller);
            data.putLong(RECOVERY_TAG, controller.getBlockPos().asLong());
            data.putBoolean(RECOVERY_SUBLEVEL_KNOWN_TAG, subLevel != null);
            if (subLevel != null)
                data.putUUID(RECOVERY_SUBLEVEL_TAG, subLevel);
            FireControlCompat.LOGGER.info(
                "[firecontrolcompat] vestalihy round {} given its recovery reference to computer at {}",
                round.getUUID(), controller.getBlockPos()
            );
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
