/*
 * On each server tick of gearwork wheel and track mounts, emits a SonicPulse gear event for any
 * mount that is a kinetic block entity turning at non-zero speed.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.SonicPulse;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.verr1.gearwork.content.track.TrackMountBlockEntity;
import com.verr1.gearwork.content.wheel.WheelMountBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({WheelMountBlockEntity.class, TrackMountBlockEntity.class})
public abstract class GearworkRunningGearMixin {

    @Inject(method = "serverTick", at = @At("TAIL"), require = 0)
    private void firecontrolcompat$runningGear(CallbackInfo ci) {
        // Any Throwable, including one from SonicPulse or the pattern casts, is swallowed, so it
        // never propagates into the mount's tick; require = 0 also lets the injection be skipped
        // if serverTick is absent.
        try {
            Object self = this;

            // Both patterns bind the same object, and the speed test drops stationary gear whether
            // the speed is positive or negative.
            if (self instanceof KineticBlockEntity kbe
                    && kbe.getSpeed() != 0
                    && self instanceof BlockEntity be) {
                SonicPulse.gear(be);
            }
        } catch (Throwable t) {
        }
    }
}
