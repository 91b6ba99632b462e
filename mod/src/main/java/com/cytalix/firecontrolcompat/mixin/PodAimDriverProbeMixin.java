package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.FireControlCompat;

import java.util.Locale;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Logs writes to the stabilizer controller's aim with a short stack summary, at most once
// every 20 game ticks. require=0: an injection whose target method is missing is skipped.
@Mixin(StabilizerControllerBlockEntity.class)
public abstract class PodAimDriverProbeMixin {
    /**
     * This field is static, so one 20-tick throttle is shared by every controller. If a level's
     * game time is below the stored value, logging stays quiet until that level's time catches up.
     */
    @Unique private static long firecontrolcompat$lastDriverLog;

    /**
     * Frames from the JDK, Mixin and these mixins are skipped, so the trace names the code that
     * wrote the aim. Once applied, the handlers run as methods of the target class whose names
     * hold "firecontrolcompat$", so those frames are skipped by name.
     */
    @Unique private static final String[] IGNORED = {"java.", "org.spongepowered", "com.cytalix.firecontrolcompat.mixin"};

    @Inject(method = "setDesiredPodWorldDirection", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$tracePodDirection(Vec3 direction, CallbackInfo ci) {
        firecontrolcompat$report(direction);
    }

    @Inject(method = "setDesiredWorldDirection", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$traceWorldDirection(Vec3 direction, CallbackInfo ci) {
        firecontrolcompat$report(direction);
    }

    @Inject(method = "setDesiredPodWorldTarget", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$tracePodDriver(Vec3 target, CallbackInfo ci) {
        // This passes a target point, so the logged angles are those of the point's coordinates
        // taken as a vector.
        firecontrolcompat$report(target);
    }

    private void firecontrolcompat$report(Vec3 direction) {
        try {
            if (direction == null) {
                return;
            }
            StabilizerControllerBlockEntity controller = (StabilizerControllerBlockEntity) (Object) this;
            if (controller.getLevel() == null || controller.getLevel().isClientSide()) {
                return;
            }
            long now = controller.getLevel().getGameTime();
            if (now - firecontrolcompat$lastDriverLog < 20L) {
                return;
            }
            firecontrolcompat$lastDriverLog = now;
            StringBuilder trace = new StringBuilder();
            int kept = 0;
            // Keeps the first three remaining frames, innermost first, joined by " <- ".
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                boolean ignored = frame.getMethodName().contains("firecontrolcompat$");
                for (String prefix : IGNORED) {
                    if (frame.getClassName().startsWith(prefix)) {
                        ignored = true;
                        break;
                    }
                }
                if (ignored) {
                    continue;
                }
                if (kept > 0) {
                    trace.append(" <- ");
                }
                trace.append(frame.getClassName()).append('.').append(frame.getMethodName()).append(':').append(frame.getLineNumber());
                if (++kept >= 3) {
                    break;
                }
            }
            // Minecraft angle convention: (0,0,1) gives yaw 0, (-1,0,0) gives yaw 90, and straight
            // up gives pitch -90.
            double yawDegrees = Math.toDegrees(Math.atan2(-direction.x, direction.z));
            double pitchDegrees = Math.toDegrees(Math.atan2(-direction.y, Math.hypot(direction.x, direction.z)));
            FireControlCompat.LOGGER.info(
                "[firecontrolcompat] pod aim written yaw={} pitch={} by {}",
                String.format(Locale.ROOT, "%.1f", yawDegrees),
                String.format(Locale.ROOT, "%.1f", pitchDegrees),
                trace.length() == 0 ? "unknown" : trace.toString());
        } catch (RuntimeException | LinkageError ignored) {
            // Diagnostic only: this probe must never take the tick down.
        }
    }
}
