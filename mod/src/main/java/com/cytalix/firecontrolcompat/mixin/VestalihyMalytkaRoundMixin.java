/*
 * Widens the round's guidance check. When the native isGuidedBy says no, the bridge may still
 * judge the driver able to steer from a fire-control seat, and the answer becomes true.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.VestalihyBridge;
import com.vestalihy.entity.MalytkaEntity;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MalytkaEntity.class)
public abstract class VestalihyMalytkaRoundMixin {
    @Inject(method = "isGuidedBy", at = @At("RETURN"), cancellable = true)
    private void firecontrolcompat$steerFromFireControlSeat(Player driver, CallbackInfoReturnable<Boolean> callbackInfo) {
        // A native true is never changed, so this hook can only grant guidance, never take it
        // away.
        if (!callbackInfo.getReturnValueZ() && VestalihyBridge.isFireControlSteerable((MalytkaEntity) (Object) this, driver))
            callbackInfo.setReturnValue(true);
    }
}
