/*
 * At the end of every torpedo projectile tick, passes the torpedo entity to SonicPulse.torpedo so
 * it emits running noise.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cainiao1053.cbcmoreshells.munitions.big_cannon.AbstractCannonTorpedoProjectile;
import com.cytalix.firecontrolcompat.SonicPulse;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 鱼雷每 tick 末尾（首 tick 除外）发出航行噪声。 */
@Mixin(AbstractCannonTorpedoProjectile.class)
public abstract class CbcmsTorpedoSonicMixin {

    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void firecontrolcompat$torpedoNoise(CallbackInfo ci) {
        try {
            Entity self = (Entity) (Object) this;
            // tickCount 0 is skipped, so noise starts on the second tick; the catch below keeps
            // any error away from the torpedo's tick.
            if (self.tickCount == 0) return;
            SonicPulse.torpedo(self);
        } catch (Throwable ignored) {}
    }
}
