/*
 * Hooks the start of the rack reload procedure and first offers the load at the given coordinates,
 * together with the acting entity, to AirdroppedTorpedoRack.tryLoad. If it returns true, the
 * original reload is cancelled; otherwise it runs as before.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.underwater.AirdroppedTorpedoRack;

import net.mcreator.myfirstmod.procedures.RackreloadProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 空投鱼雷挂架接管装填时，取消原换弹流程。 */
@Mixin(RackreloadProcedure.class)
public abstract class AirdroppedTorpedoRackLoadMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$loadAirdroppedTorpedo(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity player,
            CallbackInfo ci) {
        // A false result leaves the original reload untouched.
        if (AirdroppedTorpedoRack.tryLoad(world, x, y, z, player)) {
            ci.cancel();
        }
    }
}
