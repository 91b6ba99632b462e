/*
 * At the start of every round tick, emits a projectile sound pulse. With require = 0 a missing
 * tick target does not stop loading, and any throwable from the pulse is swallowed so the round's
 * tick continues.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.SonicPulse;
import com.vestalihy.entity.PturEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PturEntity.class)
public abstract class VestalihyMissileSonicMixin {
    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$munitionNoise(CallbackInfo callbackInfo) {
        try {
            SonicPulse.projectile((Entity) (Object) this);
        } catch (Throwable ignored) {
        }
    }
}
