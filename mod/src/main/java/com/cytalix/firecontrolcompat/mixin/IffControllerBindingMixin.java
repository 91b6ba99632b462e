/*
 * Reports binding changes on the stabilizer controller to IffRadar. When bind, unbindDevice and
 * invalidateBindingsAt return, IffRadar.bump is called with a label naming the event. When
 * removeInvalidBindings returns, the controller and the size of its IFF transponder binding list
 * go to IffRadar.noteBindingCount. Each call drops any Throwable, so a failure in IffRadar never
 * escapes into the controller's own method.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.BindingSlot;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.IffRadar;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StabilizerControllerBlockEntity.class)
public abstract class IffControllerBindingMixin {
    /**
     * A RETURN injection runs only when bind returns normally, so an exception thrown by bind
     * skips the bump.
     */
    @Inject(method = "bind", at = @At("RETURN"))
    private void firecontrolcompat$bound(BindingSlot slot, BindingRef ref, CallbackInfo ci) {
        try { IffRadar.bump("controller-bind"); } catch (Throwable ignored) {}
    }

    @Inject(method = "unbindDevice", at = @At("RETURN"))
    private void firecontrolcompat$unbound(BindingSlot slot, int index, BlockPos pos,
                                           CallbackInfoReturnable<Boolean> cir) {
        try { IffRadar.bump("controller-unbind"); } catch (Throwable ignored) {}
    }

    @Inject(method = "invalidateBindingsAt", at = @At("RETURN"))
    private void firecontrolcompat$invalidated(Level level, BlockPos pos, CallbackInfo ci) {
        try { IffRadar.bump("controller-binding-invalidated"); } catch (Throwable ignored) {}
    }

    @Inject(method = "removeInvalidBindings", at = @At("RETURN"))
    private void firecontrolcompat$bindingCount(CallbackInfo ci) {
        try {
            // Casting through Object reaches the target instance, because at load time this mixin
            // class is merged into StabilizerControllerBlockEntity.
            StabilizerControllerBlockEntity self =
                    (StabilizerControllerBlockEntity) (Object) this;
            IffRadar.noteBindingCount(self, self.getIffTransponderBindings().size());
        } catch (Throwable ignored) {}
    }
}
