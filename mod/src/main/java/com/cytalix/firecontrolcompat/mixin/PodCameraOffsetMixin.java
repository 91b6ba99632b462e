package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.PodCameraOffset;
import com.cytalix.firecontrolcompat.PodLinkSwitch;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Adjusts the pod camera position and the pod's desired world direction on return.
// require=0: a missing injection site leaves the original values untouched.
@Mixin(StabilizerControllerBlockEntity.class)
public abstract class PodCameraOffsetMixin {
    // Spins the returned camera position about the block, then applies the camera offset.
    @Inject(method = "getPodCameraPosition", at = @At("RETURN"), cancellable = true, require = 0)
    private void firecontrolcompat$shiftPodCamera(CallbackInfoReturnable<Vec3> cir) {
        // Does nothing unless both the camera offset and the pod link are on.
        if (!PodCameraOffset.active() || !PodLinkSwitch.enabled()) {
            return;
        }
        try {
            StabilizerControllerBlockEntity controller = (StabilizerControllerBlockEntity) (Object) this;
            Vec3 position = cir.getReturnValue();
            // Spin runs before the offset. If apply returns null, the original position stays,
            // because the spun value is never written back.
            position = PodCameraOffset.spin(position, controller.getLevel(), controller.getBlockPos());
            Vec3 shifted = PodCameraOffset.apply(position, controller.getBlockState());
            if (shifted != null) {
                cir.setReturnValue(shifted);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Camera-path safety: a broken offset must not break the pod camera.
        }
    }

    // Flips the pod's desired direction while flipping is on and pod view is enabled.
    @Inject(method = "getPodDesiredWorldDirection", at = @At("RETURN"), cancellable = true, require = 0)
    private void firecontrolcompat$turnPodView(CallbackInfoReturnable<Vec3> cir) {
        // Flipping requires the flip setting, the pod link and its flip state to all be on.
        if (!PodCameraOffset.flips() || !PodLinkSwitch.enabled() || !PodLinkSwitch.flipOnState()) {
            return;
        }
        if (!((StabilizerControllerBlockEntity) (Object) this).isPodViewEnabled()) {
            return;
        }
        try {
            // A null flip result or a caught error leaves the original direction.
            Vec3 flipped = PodCameraOffset.flip(cir.getReturnValue());
            if (flipped != null) {
                cir.setReturnValue(flipped);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

}
