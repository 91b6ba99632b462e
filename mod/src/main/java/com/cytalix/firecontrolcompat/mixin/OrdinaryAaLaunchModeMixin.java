/*
 * Applies a launch mode to a missile at the start of the native guidance's adopt call, before the
 * native code runs. The mode is read from the per-controller store, or from the global lead
 * setting when no controller is given. In horizontal mode the hook only logs the missile's current
 * speed. In vertical mode the snap helper rewrites the missile's world velocity once so it points
 * along the controller's measured aim direction. Any exception is caught and logged, so adopt
 * always goes on unchanged.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.AcceleratingMissileIntercept;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.OrdinaryAirDefenseGuidance;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.BeamLaunchModeStore;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.FireControlLeadSettings;

import java.util.Locale;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 普通防空导弹接管时的发射模式：水平模式只记日志；垂直模式把弹体速度方向一次性转向
 * 控制器测得的瞄准方向（保持速率）。
 */
@Mixin(OrdinaryAirDefenseGuidance.class)
public abstract class OrdinaryAaLaunchModeMixin {

    /**
     * Turn limit, in degrees, handed to rotateTowards after conversion to radians; 180 is as large
     * as the angle between two directions can get.
     */
    private static final double FIRE_CONTROLCOMPAT_SNAP_DEGREES = 180.0;
    /**
     * Only reported in the vertical-mode log lines as the snap window.
     */
    private static final int FIRE_CONTROLCOMPAT_SNAP_WINDOW_TICKS = 1;

    /**
     * HEAD runs this before the native adopt body, and require = 0 lets the mixin load without
     * error when adopt cannot be found.
     */
    @Inject(method = "adopt", at = @At("HEAD"), require = 0)
    private static void firecontrolcompat$launchMode(Entity missile,
                                                     StabilizerControllerBlockEntity controller,
                                                     CallbackInfo ci) {
        try {
            // A null missile has no velocity to read or rewrite, so the hook does nothing.
            if (missile == null) return;
            Level level = missile.level();
            // A controller's own stored mode takes priority; the global setting is only the
            // fallback when no controller is passed.
            boolean vertical = controller != null
                    ? BeamLaunchModeStore.isVertical(level, controller)
                    : FireControlLeadSettings.beamVerticalLaunch();
            if (!vertical) {
                FireControlCompat.LOGGER.info(
                        "beam launch mode=HORIZONTAL applied to native missile id={} controller={} speed={}",
                        missile.getId(),
                        controller == null ? "-" : controller.getBlockPos(),
                        String.format(Locale.ROOT, "%.3f",
                                MianbaoMissileCompat.getWorldVelocity(missile).length()));
                // Horizontal mode leaves the velocity exactly as the native launch set it.
                return;
            }
            firecontrolcompat$snapToBeam(missile, controller);
        } catch (Throwable t) {
            // Catching Throwable keeps a failure in the store, the compat velocity calls or the
            // vector math from aborting the native adopt call.
            FireControlCompat.LOGGER.info("beam launch mode hook skipped: {}", t.toString());
        }
    }

    private static void firecontrolcompat$snapToBeam(Entity missile, StabilizerControllerBlockEntity controller) {
        Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(missile);
        double speed = velocity.length();
        // 把速度方向转向测得的瞄准方向，速率保持不变（过小时用 2.0）。
        Vec3 aim = controller == null ? null : controller.getMeasuredAimDirection();
        // An aim vector with squared length under 1e-8 (length under 1e-4) is treated as absent,
        // because normalizing it gives no usable direction.
        if (aim != null && !(aim.lengthSqr() < 1.0E-8)) {
            Vec3 aimDir = aim.normalize();
            // A missile that is almost still has no direction of its own, so its direction falls
            // back to the aim and the measured turn becomes zero.
            Vec3 velDir = speed > 1.0E-8 ? velocity.scale(1.0D / speed) : aimDir;
            // The dot product is clamped to [-1, 1] because rounding can push it just outside, and
            // acos would then return NaN; for example velDir (1,0,0) and aimDir (0,1,0) give dot 0
            // and a logged turn of 90.0.
            double offset = Math.toDegrees(Math.acos(Math.max(-1.0D,
                    Math.min(1.0D, velDir.dot(aimDir)))));
            Vec3 next = AcceleratingMissileIntercept.rotateTowards(velDir, aimDir,
                    Math.toRadians(FIRE_CONTROLCOMPAT_SNAP_DEGREES));
            // This threshold is wider than the 1e-8 above, so a speed of 0.0005 still uses its own
            // direction but leaves at 2.0.
            double kept = speed > 0.001D ? speed : 2.0D;
            MianbaoMissileCompat.setWorldVelocity(missile, next.scale(kept));
            FireControlCompat.LOGGER.info(
                    "beam launch mode=VERTICAL snap={}deg window={}tick missile={} controller={} turn={}deg kept_speed={}",
                    String.format(Locale.ROOT, "%.0f", FIRE_CONTROLCOMPAT_SNAP_DEGREES),
                    FIRE_CONTROLCOMPAT_SNAP_WINDOW_TICKS,
                    missile.getId(),
                    controller == null ? "-" : controller.getBlockPos(),
                    String.format(Locale.ROOT, "%.1f", offset),
                    String.format(Locale.ROOT, "%.3f", kept));
        } else {
            // 无瞄准方向时不转向，只记日志。
            FireControlCompat.LOGGER.info(
                    "beam launch mode=VERTICAL snap=skipped reason=no-beam window={}tick missile={}",
                    FIRE_CONTROLCOMPAT_SNAP_WINDOW_TICKS, missile.getId());
        }
    }
}
