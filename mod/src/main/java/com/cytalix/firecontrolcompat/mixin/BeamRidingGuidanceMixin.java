/*
 * Replaces the rotateTowards call inside BeamRidingGuidance.guide so each guidance step may turn
 * by at least 8 degrees. A larger original cap is passed through unchanged. The first applied
 * limit is logged once, and any error falls back to the original cap.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.AcceleratingMissileIntercept;
import com.hooya.stabilizedturret.content.controller.BeamRidingGuidance;
import com.cytalix.firecontrolcompat.FireControlCompat;

import java.util.Locale;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 驾束导引的转向进这里：{@code rotateTowards} 的每 tick 转向上限被抬到至少 8°，
 * 原版上限更大时保留原版值。首次生效时记一行日志。
 */
@Mixin(BeamRidingGuidance.class)
public abstract class BeamRidingGuidanceMixin {
    /**
     * Given in degrees and converted to radians where it is used, because maxTurn is compared
     * directly with Math.toRadians of it.
     */
    private static final double FIRE_CONTROLCOMPAT_TURN_DEGREES = 8.0;

    /**
     * Set before the first log line is written, so only the first call logs.
     */
    private static boolean firecontrolcompat$reported;

    @Redirect(
            method = "guide",
            at = @At(value = "INVOKE",
                    target = "Lcom/hooya/stabilizedturret/content/controller/AcceleratingMissileIntercept;rotateTowards(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;D)Lnet/minecraft/world/phys/Vec3;"),
            require = 0
    )
    private static Vec3 firecontrolcompat$turnLimit(Vec3 current, Vec3 desired, double maxTurn) {
        try {
            // Example: 8 degrees is about 0.1396 rad, so a maxTurn of 0.07 becomes 0.1396, while a
            // maxTurn of 0.2 stays 0.2.
            double limit = Math.max(maxTurn, Math.toRadians(FIRE_CONTROLCOMPAT_TURN_DEGREES));
            if (!firecontrolcompat$reported) {
                firecontrolcompat$reported = true;
                // Logs the effective limit converted back to degrees with two decimals;
                // Locale.ROOT keeps the decimal point independent of the system locale.
                FireControlCompat.LOGGER.info("beam turn limit applied: {} deg/tick via BeamRidingGuidance.guide (official 4.0, speed doubled)",
                        String.format(Locale.ROOT, "%.2f", Math.toDegrees(limit)));
            }
            return AcceleratingMissileIntercept.rotateTowards(current, desired, limit);
        } catch (Throwable throwable) {
            // Falling back to the original cap keeps the missile steering even when the raised
            // limit could not be applied.
            return AcceleratingMissileIntercept.rotateTowards(current, desired, maxTurn);
        }
    }
}
