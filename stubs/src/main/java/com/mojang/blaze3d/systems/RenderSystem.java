// Stand-in for Blaze3D's RenderSystem: render state calls; nothing is drawn.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * All calls here are empty, unlike Blaze3D, which sets render state; only the model-view stack is
 * kept.
 */
public final class RenderSystem {
    private static final org.joml.Matrix4fStack MODEL_VIEW = new org.joml.Matrix4fStack(16);

    private RenderSystem() {
    }

    public static org.joml.Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static void applyModelViewMatrix() { }

    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void defaultBlendFunc() { }
    public static void enableCull() { }
    public static void disableCull() { }
    public static void depthMask(boolean flag) { }
    public static void setShader(Supplier<ShaderInstance> shader) { }
    public static void setShaderColor(float r, float g, float b, float a) { }
    public static void setShaderTexture(int unit, int textureId) { }
    public static void setShaderTexture(int unit, ResourceLocation texture) { }
}
