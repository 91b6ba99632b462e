package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.SonicPulse;
import com.simibubi.create.content.kinetics.steamEngine.PoweredShaftBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports running Create steam engine shafts to SonicPulse as machine noise.
 */
@Mixin(PoweredShaftBlockEntity.class)
public abstract class SteamEngineSonicMixin {
    /**
     * Runs at TAIL, after the engine has updated its state for this tick.
     */
    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void firecontrolcompat$machineRun(CallbackInfo ci) {
        // Sonic reporting must never break the engine tick.
        try {
            Object self = this;
            if (!(self instanceof PoweredShaftBlockEntity engine)) return;
            // Written as !(x > 0), so a NaN efficiency is skipped as well. A running engine also
            // needs a nonzero shaft speed.
            if (!(engine.engineEfficiency > 0.0f) || engine.getSpeed() == 0.0f) return;
            SonicPulse.machine(engine);
        } catch (Throwable ignored) {
        }
    }
}
