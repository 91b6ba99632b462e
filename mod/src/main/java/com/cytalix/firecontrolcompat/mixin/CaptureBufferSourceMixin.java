package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.blueprint.capture.CaptureExport;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The render capture's door on the frame's buffer source: while a capture is armed, each consumer handed out for a
 * render type comes back wrapped, so what is drawn into it is recorded. CaptureHooks finds this hook by its name.
 */
@Mixin(MultiBufferSource.BufferSource.class)
public abstract class CaptureBufferSourceMixin {
    @Inject(method = "getBuffer", at = @At("RETURN"), cancellable = true)
    private void firecontrolcompat$captureGetBuffer(RenderType renderType, CallbackInfoReturnable<VertexConsumer> cir) {
        if (CaptureExport.isRecording()) {
            cir.setReturnValue(CaptureExport.wrap(cir.getReturnValue(), renderType));
        }
    }
}
