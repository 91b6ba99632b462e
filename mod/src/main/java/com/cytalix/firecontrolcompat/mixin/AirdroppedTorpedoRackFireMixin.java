/*
 * Hooks the start of the torpedo fire procedure and first offers the shot at the given coordinates
 * to AirdroppedTorpedoRack.tryFire. If it returns true, the original procedure is cancelled;
 * otherwise it runs unchanged.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.underwater.AirdroppedTorpedoRack;

import net.mcreator.myfirstmod.procedures.High_explosive_visual_guided_torpedo_goProcedure;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 空投鱼雷挂架接管发射时，取消原鱼雷发射流程。 */
@Mixin(High_explosive_visual_guided_torpedo_goProcedure.class)
public abstract class AirdroppedTorpedoRackFireMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$fireAirdroppedTorpedo(
            LevelAccessor world,
            double x,
            double y,
            double z,
            CallbackInfo ci) {
        // A false result leaves the original firing untouched.
        if (AirdroppedTorpedoRack.tryFire(world, x, y, z)) {
            ci.cancel();
        }
    }
}
