/*
 * At the head of each cannon projectile tick, asks SonicPulse for a gunfire pulse at the
 * projectile's position, tagged with its UUID. This happens only during the projectile's first
 * ticks and only on the server.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.SonicPulse;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

/** 炮弹出膛后的前几 tick 内，在服务端发出一次炮声脉冲。 */
@Mixin(AbstractCannonProjectile.class)
public abstract class CbcCannonFireSonicMixin {

    /**
     * With the greater-than check below, tickCount values 0 through 4 pass, which makes five
     * ticks.
     */
    private static final int FIRST_MOMENTS_TICKS = 4;

    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$gunfire(CallbackInfo ci) {
        // require = 0 and the catch-all keep a missing target or any failure in the pulse from
        // breaking the projectile's own tick.
        try {
            Entity self = (Entity) (Object) this;
            if (self.tickCount > FIRST_MOMENTS_TICKS) return;
            Level level = self.level();
            if (level == null || level.isClientSide()) return;
            SonicPulse.gunfireOnce(level, self.position(), self.getUUID());
        } catch (Throwable ignored) {}
    }
}
