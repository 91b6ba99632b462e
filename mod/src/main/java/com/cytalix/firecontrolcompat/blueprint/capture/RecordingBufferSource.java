package com.cytalix.firecontrolcompat.blueprint.capture;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * {@link MultiBufferSource} proxy that routes every {@link VertexConsumer} it hands
 * out through {@link CaptureExport#wrap}, tagged "dispatcher". Only created while a
 * recording is in progress; otherwise {@link #wrap} returns the source untouched.
 */
public final class RecordingBufferSource implements MultiBufferSource {

    private final MultiBufferSource delegate;

    private RecordingBufferSource(MultiBufferSource delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns {@code source} unchanged unless a recording is in progress. Idempotent:
     * a source that is already wrapped is returned as-is.
     */
    public static MultiBufferSource wrap(MultiBufferSource source) {
        try {
            if (source == null) return source;
            // Outside a recording no proxy is created, so drawing goes straight to the source.
            if (!CaptureExport.isRecording()) return source;
            // Prevents a second proxy being stacked on one that already records.
            if (source instanceof RecordingBufferSource) return source;
            return new RecordingBufferSource(source);
        } catch (Throwable ignored) {
            // Any capture failure falls back to the original source.
            return source;
        }
    }

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        // Called outside the try, so the delegate's own exceptions reach the caller. Only a wrap
        // failure falls back.
        VertexConsumer delegateConsumer = delegate.getBuffer(renderType);
        try {
            return CaptureExport.wrap(delegateConsumer, renderType, "dispatcher");
        } catch (Throwable ignored) {
            // A wrap failure degrades to the unwrapped consumer.
            return delegateConsumer;
        }
    }
}
