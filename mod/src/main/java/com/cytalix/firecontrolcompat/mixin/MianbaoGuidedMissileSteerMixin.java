/*
 * At the end of each post-tick pass of the missile guidance handler, steers every beam-riding
 * missile that BeamLeadMark currently lists as a marked round.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.MianbaoMissileGuidanceHandler;
import com.cytalix.firecontrolcompat.BeamLeadMark;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MianbaoMissileGuidanceHandler.class)
public abstract class MianbaoGuidedMissileSteerMixin {

    @Inject(method = "onServerTickPost", at = @At("TAIL"), require = 0)
    private static void firecontrolcompat$steerLeadRounds(ServerTickEvent.Post event, CallbackInfo ci) {
        // Running at TAIL means adopted-lead steering happens after the handler's own guidance for
        // this tick; require = 0 skips the injection if the target method is missing.
        for (BeamRidingMissileEntity missile : BeamLeadMark.markedRounds()) {
            missile.firecontrolcompat$steerAdoptedLead();
        }
    }
}
