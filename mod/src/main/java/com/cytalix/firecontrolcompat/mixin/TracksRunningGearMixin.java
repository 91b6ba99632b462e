/*
 * After each tick of a track block entity, emits a running-gear sound pulse, but only while its
 * kinetic speed is nonzero.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.SonicPulse;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SableTrackBlockEntity.class)
public abstract class TracksRunningGearMixin {
    /**
     * With require = 0 the injection is optional, so a missing or renamed tick method does not
     * stop the mod from loading.
     */
    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void firecontrolcompat$runningGear(CallbackInfo callbackInfo) {
        // Any throwable, linkage errors included, is swallowed, so a sound failure cannot break
        // block ticking.
        try {
            // Casting through Object lets the instanceof checks test the target entity's real
            // supertypes, which the compiler would otherwise reject as unrelated to the mixin
            // class.
            Object block = this;
            if (!(block instanceof KineticBlockEntity kinetic) || kinetic.getSpeed() == 0.0F)
                return;
            if (block instanceof BlockEntity body)
                SonicPulse.gear(body);
        } catch (Throwable ignored) {
        }
    }
}
