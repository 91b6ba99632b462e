/*
 * Intercepts player interaction with a pitch-oriented cannon contraption so VisualTorpedoTube can
 * treat the click as loading a tube at the clicked contraption-local position before the original
 * handler runs.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.underwater.VisualTorpedoTube;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

/** Loads visual torpedo tubes through the contraption's player interaction. */
@Mixin(PitchOrientedContraptionEntity.class)
public abstract class MianbaoVisualTorpedoTubeLoadMixin {

    /**
     * require = 0 keeps the mixin from failing when this method cannot be matched.
     */
    @Inject(method = "handlePlayerInteraction", at = @At("HEAD"), cancellable = true, require = 0)
    private void firecontrolcompat$loadVisualRound(Player player, BlockPos localPos, Direction side,
        InteractionHand hand, CallbackInfoReturnable<Boolean> info) {
        try {
            // A true result sets the return value to true, which also cancels the original handler
            // because the callback is cancellable; false or any throwable falls through to the
            // original interaction.
            if (VisualTorpedoTube.load((PitchOrientedContraptionEntity) (Object) this, player, localPos, side, hand)) {
                info.setReturnValue(true);
            }
        } catch (Throwable ignored) {
        }
    }
}
