// Stand-in for the fire-control mod's third-person aim HUD renderer (a mixin target; nothing is drawn here).
package com.hooya.stabilizedturret.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class ThirdPersonAimHudRenderer {
    private ThirdPersonAimHudRenderer() {
    }

    /** Where a world point shows on the screen, as the radar HUD projects it. */
    static RadarHudRenderer.ScreenPoint projectToScreen(Minecraft mc, net.minecraft.world.phys.Vec3 world, int width,
                                                        int height, float partialTick) {
        return RadarHudRenderer.project(mc, world, width, height, partialTick);
    }

    /** Draws the optical lock's markers over the third-person view (the stand-in draws none). */
    public static void renderOpticalMarkers(GuiGraphics g, Minecraft mc, int screenWidth, int screenHeight,
                                            float partialTick, int cameraOffsetX, int cameraOffsetY) {
    }
}
