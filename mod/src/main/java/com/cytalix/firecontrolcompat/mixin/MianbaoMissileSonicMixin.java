/*
 * Calls SonicPulse.projectile on each legacy projectile at the start of its tick, before the
 * projectile's own update runs.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.SonicPulse;

import net.mcreator.myfirstmod.entity.LegacyProjectileArrow;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Passes Mian bao munitions to the sonic pulse handler each tick. */
@Mixin(LegacyProjectileArrow.class)
public abstract class MianbaoMissileSonicMixin {

    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$munitionNoise(CallbackInfo info) {
        // Anything SonicPulse throws is caught and dropped, so the projectile's tick always
        // continues.
        try {
            SonicPulse.projectile((Entity) (Object) this);
        } catch (Throwable ignored) {
        }
    }
}
