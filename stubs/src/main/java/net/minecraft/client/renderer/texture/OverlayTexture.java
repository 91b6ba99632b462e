// Stand-in for Minecraft's OverlayTexture: packed overlay values.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 0xA0000;
}
