/*
 * Replaces the native speed profile for ordinary air-defense missiles and lengthens their
 * lifetime. The RETURN hook keeps only the native initial speed, makes it finite and clamps it,
 * then returns a new profile with fixed maximum speed and acceleration ticks. A separate constant
 * hook swaps the lifetime literal inside tick. Both hooks use require = 0, so a missing target
 * method leaves native behaviour in place.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.AcceleratingMissileIntercept;
import com.hooya.stabilizedturret.content.controller.OrdinaryAirDefenseGuidance;
import com.cytalix.firecontrolcompat.FireControlCompat;

import java.util.Locale;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 普通防空导弹的速度曲线与寿命：初速钳到 [0.1, 34]，最高速 34、加速 100 tick；
 * tick 中的 400 寿命常量改为 600。
 */
@Mixin(OrdinaryAirDefenseGuidance.class)
public abstract class OrdinaryAaPhysicsMixin {

    /**
     * Serves as both the clamp ceiling for the initial speed and the profile's top speed, so the
     * initial speed can never exceed the maximum.
     */
    private static final double FIRE_CONTROLCOMPAT_MAX_SPEED = 34.0D;
    private static final int FIRE_CONTROLCOMPAT_ACCELERATION_TICKS = 100;
    private static final int FIRE_CONTROLCOMPAT_LIFETIME_TICKS = 600;

    /**
     * RETURN with cancellable = true lets setReturnValue replace the profile the native method
     * already built.
     */
    @Inject(method = "speedProfile", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$profile(double initialDistance,
                                                  CallbackInfoReturnable<AcceleratingMissileIntercept.SpeedProfile> cir) {
        try {
            AcceleratingMissileIntercept.SpeedProfile original = cir.getReturnValue();
            // When the native profile is null, the initialDistance argument itself becomes the
            // speed candidate before clamping; a distance of 120 would end up as 34.
            double originalInitialSpeed = original == null ? initialDistance : original.initialSpeed();
            // NaN or infinite speeds become 2.0 first, because Math.min and Math.max would pass a
            // NaN straight through the clamp.
            if (!Double.isFinite(originalInitialSpeed)) originalInitialSpeed = 2.0D;
            // Examples: 50 becomes 34, 0.02 becomes 0.1 and 12 stays 12.
            double initialSpeed = Math.max(0.1D, Math.min(FIRE_CONTROLCOMPAT_MAX_SPEED,
                    originalInitialSpeed));
            cir.setReturnValue(new AcceleratingMissileIntercept.SpeedProfile(
                    initialSpeed,
                    FIRE_CONTROLCOMPAT_MAX_SPEED,
                    FIRE_CONTROLCOMPAT_ACCELERATION_TICKS));
            FireControlCompat.LOGGER.info(
                    "beam-velocity profile applied: initial={} accel={} max={}",
                    String.format(Locale.ROOT, "%.3f", initialSpeed),
                    FIRE_CONTROLCOMPAT_ACCELERATION_TICKS,
                    String.format(Locale.ROOT, "%.3f", FIRE_CONTROLCOMPAT_MAX_SPEED));
        } catch (Throwable ignored) {
            // 出错时保留原速度曲线，不崩游戏。
        }
    }

    /**
     * Without an ordinal, every int literal 400 in tick is replaced, not just one occurrence.
     */
    @ModifyConstant(
            method = "tick",
            constant = @Constant(intValue = 400),
            require = 0
    )
    private static int firecontrolcompat$lifetime(int lifetime) {
        // The incoming value is ignored; the result is always the fixed lifetime.
        return FIRE_CONTROLCOMPAT_LIFETIME_TICKS;
    }
}
