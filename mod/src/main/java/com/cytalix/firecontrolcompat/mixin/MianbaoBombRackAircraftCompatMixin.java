/*
 * Makes BombRackCompat bomb racks pass the stabilized-turret aircraft rack checks by widening two
 * boolean results at RETURN: a false isRack becomes true for a bomb rack state, and a false
 * isSameRackVariant becomes true when both ids are bomb rack ids. True results are never altered,
 * and require = 0 lets either hook be skipped if its target method is absent.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.cytalix.firecontrolcompat.BombRackCompat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MianbaoAircraftCompat.class)
public abstract class MianbaoBombRackAircraftCompatMixin {

    @Inject(method = "isRack", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$bombRackIsRack(final BlockState state,
            final CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ() && BombRackCompat.isBombRack(state)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "isSameRackVariant", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$bombRackStaysARack(final ResourceLocation actual,
            final ResourceLocation expected, final CallbackInfoReturnable<Boolean> cir) {
        // A bomb rack compared against a non-bomb rack id keeps the original answer.
        if (!cir.getReturnValueZ() && BombRackCompat.isBombRackId(actual) && BombRackCompat.isBombRackId(expected)) {
            cir.setReturnValue(true);
        }
    }
}
