/*
 * After the air-defense guidance handler finishes its post-tick pass, rescales the guided velocity
 * of the heavy and Neva air-defense missiles.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.MianbaoAirDefenseGuidanceHandler;
import com.cytalix.firecontrolcompat.entity.HeavyAirDefenseMissileEntity;
import com.cytalix.firecontrolcompat.entity.NevaAirDefenseMissileEntity;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MianbaoAirDefenseGuidanceHandler.class)
public abstract class HeavyAirDefenseSpeedMixin {

    @Inject(method = "onServerTickPost", at = @At("RETURN"))
    private static void firecontrolcompat$rescaleHeavyMissiles(ServerTickEvent.Post event, CallbackInfo ci) {
        // Injecting at RETURN puts the rescale after anything the handler did this tick, so the
        // handler cannot overwrite it within the same tick.
        HeavyAirDefenseMissileEntity.scaleGuidedVelocity();
        NevaAirDefenseMissileEntity.scaleGuidedVelocity();
    }
}
