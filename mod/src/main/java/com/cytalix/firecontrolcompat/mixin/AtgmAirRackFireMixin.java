/*
 * Wraps both ends of the native mixed-rack release procedure, passing the same world and
 * coordinates to each hook. At the head, AtgmAirRack.begin decides whether this side claims the
 * release, and a claim cancels the procedure. At the return, AtgmAirRack.finish runs with those
 * coordinates so it can act on the round the procedure just released.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.AtgmAirRack;
import com.cytalix.firecontrolcompat.FireControlCompat;

import net.mcreator.myfirstmod.procedures.AgmmissilemixedrackgoProcedure;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the native mixed-rack release procedure. At the head, the native procedure is cancelled when
 * {@link AtgmAirRack#begin} claims the release; at the return, {@link AtgmAirRack#finish} swaps the
 * released round.
 */
@Mixin(AgmmissilemixedrackgoProcedure.class)
public abstract class AtgmAirRackFireMixin {
    /**
     * Static because execute is static, and the parameters mirror execute's signature as the
     * injector requires.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 0)
    private static void firecontrolcompat$claimAirRelease(
            LevelAccessor world, double x, double y, double z, CallbackInfo callback) {
        try {
            // Only a true result from begin cancels; false leaves the native procedure to run in
            // full.
            if (AtgmAirRack.begin(world, x, y, z)) callback.cancel();
        } catch (Throwable throwable) {
            // On an exception nothing is cancelled, so the native release still happens.
            FireControlCompat.LOGGER.info("[firecontrolcompat] ir-atgm air: release hook skipped: {}",
                    throwable.toString());
        }
    }

    @Inject(method = "execute", at = @At("RETURN"), require = 0)
    private static void firecontrolcompat$replaceReleasedRound(
            LevelAccessor world, double x, double y, double z, CallbackInfo callback) {
        try {
            // Called at every normal return of execute, so any check on whether a swap applies
            // rests with finish.
            AtgmAirRack.finish(world, x, y, z);
        } catch (Throwable throwable) {
            // A failed swap is only logged, and the exception does not escape into the procedure's
            // caller.
            FireControlCompat.LOGGER.info("[firecontrolcompat] ir-atgm air: round swap failed: {}",
                    throwable.toString());
        }
    }
}
