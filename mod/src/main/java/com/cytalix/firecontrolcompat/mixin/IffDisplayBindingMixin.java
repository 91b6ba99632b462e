/*
 * Does the same for connected displays as the controller hooks do. When bind and
 * invalidateBindingsAt return, IffRadar.bump gets a display-specific label. When
 * removeInvalidBindings returns, the display and its IFF transponder binding count go to
 * IffRadar.noteBindingCount, and every failure is swallowed.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.BindingSlot;
import com.hooya.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.cytalix.firecontrolcompat.IffRadar;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ConnectedDisplayBlockEntity.class)
public abstract class IffDisplayBindingMixin {
    /**
     * bind here returns a Boolean, so the handler takes a returnable callback. It never reads that
     * result, so the bump happens whether or not the binding succeeded.
     */
    @Inject(method = "bind", at = @At("RETURN"))
    private void firecontrolcompat$bound(BindingSlot slot, BindingRef ref,
                                         CallbackInfoReturnable<Boolean> cir) {
        try { IffRadar.bump("display-bind"); } catch (Throwable ignored) {}
    }

    /**
     * invalidateBindingsAt is static in the target, so this handler must be static too and has no
     * display instance to use.
     */
    @Inject(method = "invalidateBindingsAt", at = @At("RETURN"))
    private static void firecontrolcompat$invalidated(Level level, BlockPos pos, CallbackInfo ci) {
        try { IffRadar.bump("display-binding-invalidated"); } catch (Throwable ignored) {}
    }

    @Inject(method = "removeInvalidBindings", at = @At("RETURN"))
    private void firecontrolcompat$bindingCount(CallbackInfo ci) {
        try {
            ConnectedDisplayBlockEntity self =
                    (ConnectedDisplayBlockEntity) (Object) this;
            IffRadar.noteBindingCount(self, self.getIffTransponderBindings().size());
        } catch (Throwable ignored) {}
    }
}
