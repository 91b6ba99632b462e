/*
 * Calls IffRadar.bump with a transponder-channel label at the head of
 * IffTransponderBlockEntity.setChannel, before the method body runs. It does this on every call,
 * including one that sets an unchanged channel, and drops any Throwable.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.iff.IffTransponderBlockEntity;
import com.cytalix.firecontrolcompat.IffRadar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(IffTransponderBlockEntity.class)
public abstract class IffTransponderChannelMixin {
    @Inject(method = "setChannel", at = @At("HEAD"))
    private void firecontrolcompat$invalidateMarks(String channel, CallbackInfo ci) {
        try { IffRadar.bump("transponder-channel"); } catch (Throwable ignored) {}
    }
}
