/*
 * After each aircraft guidance tick, advances the cruise-missile rack and bomb rack compat state
 * by calling their tick methods.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.MianbaoAircraftGuidanceHandler;
import com.cytalix.firecontrolcompat.BombRackCompat;
import com.cytalix.firecontrolcompat.CruiseMissileRackCompat;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MianbaoAircraftGuidanceHandler.class)
public abstract class MianbaoCruiseRackSpeedMixin {

    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private static void firecontrolcompat$holdCruiseSpeed(ServerTickEvent.Post event, CallbackInfo ci) {
        // Running at TAIL places both calls after the handler's own guidance work for the same
        // server tick, with cruise missiles ticking before bombs.
        CruiseMissileRackCompat.tick();
        BombRackCompat.tick();
    }
}
