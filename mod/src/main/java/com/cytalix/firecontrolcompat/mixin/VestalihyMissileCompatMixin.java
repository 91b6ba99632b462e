/*
 * Extends the turret mod's missile support to these launchers and rounds. The two guided-missile
 * checks are widened at RETURN and only ever turn false into true. The ammo, fire, spawn-distance,
 * muzzle and direction queries are intercepted at HEAD. When the binding's position holds a
 * launcher the bridge recognizes, the answer comes from that launcher and the original method is
 * skipped; otherwise the original runs unchanged.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.cytalix.firecontrolcompat.VestalihyBridge;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MianbaoMissileCompat.class)
public abstract class VestalihyMissileCompatMixin {
    @Inject(method = "isGuidedMissile", at = @At("RETURN"), cancellable = true)
    private static void firecontrolcompat$vestalihyGuided(Entity entity, CallbackInfoReturnable<Boolean> callbackInfo) {
        // getReturnValueZ reads the primitive boolean result, and the bridge is consulted only
        // when the native answer was false.
        if (!callbackInfo.getReturnValueZ() && VestalihyBridge.isGuidedMissile(entity))
            callbackInfo.setReturnValue(true);
    }

    @Inject(method = "isGuidedMissileType", at = @At("RETURN"), cancellable = true)
    private static void firecontrolcompat$vestalihyGuidedType(EntityType<?> type, CallbackInfoReturnable<Boolean> callbackInfo) {
        if (!callbackInfo.getReturnValueZ() && VestalihyBridge.isGuidedMissileType(type))
            callbackInfo.setReturnValue(true);
    }

    @Inject(method = "getAmmoCount", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$vestalihyAmmo(Level level, BindingRef ref, CallbackInfoReturnable<Integer> callbackInfo) {
        // A loaded launcher reports 1 and an empty one 0. A null binding, or no recognized
        // launcher at its position, leaves the original count in place.
        VestalihyBridge.Launcher launcher = ref == null ? null : VestalihyBridge.launcherAt(level, ref.pos());
        if (launcher != null)
            callbackInfo.setReturnValue(launcher.fccIsEmpty() ? 0 : 1);
    }

    @Inject(method = "fireOne", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$vestalihyFire(Level level, BindingRef ref, CallbackInfoReturnable<Boolean> callbackInfo) {
        VestalihyBridge.Launcher launcher = ref == null ? null : VestalihyBridge.launcherAt(level, ref.pos());
        // Emptiness is checked first, so launch is never called on an empty launcher and the
        // result is simply false.
        if (launcher != null)
            callbackInfo.setReturnValue(!launcher.fccIsEmpty() && launcher.fccLaunch());
    }

    @Inject(method = "getLauncherSpawnDistanceSqr", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$vestalihySpawnDistance(
        Level level,
        BindingRef ref,
        Entity rider,
        CallbackInfoReturnable<Double> callbackInfo
    ) {
        VestalihyBridge.Launcher launcher = ref == null ? null : VestalihyBridge.launcherAt(level, ref.pos());
        // A null rider leaves the original distance in place, since the bridge computes the
        // distance from the rider.
        if (launcher != null && rider != null)
            callbackInfo.setReturnValue(VestalihyBridge.spawnDistanceSqr(launcher, rider));
    }

    @Inject(method = "getLauncherMuzzlePosition", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$vestalihyMuzzle(
        Level level,
        BindingRef ref,
        CallbackInfoReturnable<Vec3> callbackInfo
    ) {
        VestalihyBridge.Launcher launcher = ref == null ? null : VestalihyBridge.launcherAt(level, ref.pos());
        // When the bridge cannot give a muzzle position, the original method runs instead of null
        // being returned.
        Vec3 muzzle = launcher == null ? null : VestalihyBridge.muzzle(launcher);
        if (muzzle != null)
            callbackInfo.setReturnValue(muzzle);
    }

    @Inject(method = "getLauncherDirection", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$vestalihyDirection(
        Level level,
        BindingRef ref,
        CallbackInfoReturnable<Vec3> callbackInfo
    ) {
        VestalihyBridge.Launcher launcher = ref == null ? null : VestalihyBridge.launcherAt(level, ref.pos());
        // A null direction, as from a launcher with no facing, lets the original method compute
        // the answer.
        Vec3 direction = launcher == null ? null : VestalihyBridge.direction(launcher);
        if (direction != null)
            callbackInfo.setReturnValue(direction);
    }
}
