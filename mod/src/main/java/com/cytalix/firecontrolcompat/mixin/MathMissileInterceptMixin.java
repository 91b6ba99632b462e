/*
 * Hooks the start of each MissileManager tick to run an extra interception sweep: the manager's
 * server level is looked up through MathIntercept.levelOf, and MathIntercept.interceptNearby runs
 * only when that lookup yields a level.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.missile.MissileManager;
import com.cytalix.firecontrolcompat.missile.MathIntercept;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// 在 MissileManager.tick 开头额外跑一轮附近导弹的拦截扫描。
// @Inject(require=0)：若上游把 tick 改名则优雅失效。
@Mixin(MissileManager.class)
public abstract class MathMissileInterceptMixin {

    @Unique
    private ServerLevel firecontrolcompat$level;

    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$interceptMathMissiles(final CallbackInfo ci) {
        // Any throwable is swallowed, so a failing sweep returns quietly and the manager's own
        // tick body still runs after this HEAD hook.
        try {
            final MissileManager mgr = (MissileManager) (Object) this;
            final ServerLevel level = MathIntercept.levelOf(mgr);
            if (level == null) {
                return;
            }
            MathIntercept.interceptNearby(mgr, level);
        } catch (final Throwable ignored) {
        }
    }
}
