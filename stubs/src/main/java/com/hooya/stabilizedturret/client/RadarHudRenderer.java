// Stand-in for the fire-control mod's radar HUD renderer (the mod's mixins relabel what it draws; nothing is drawn here).
package com.hooya.stabilizedturret.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class RadarHudRenderer {
    private RadarHudRenderer() {
    }

    /** Draws the radar-warning receiver: one label per threat the client holds, down the right of the screen. */
    public static void renderRwr(GuiGraphics g, Minecraft mc) {
        List<ClientRadarState.Threat> threats = ClientRadarState.getThreats();
        int x = mc.getWindow().getGuiScaledWidth() - 40;
        for (int i = 0; i < threats.size(); i++) {
            drawScaledCenteredString(g, mc, threats.get(i).type().name(), x, 20 + 10 * i, 1.0F, 0xFFFFFF);
        }
    }

    private static void drawScaledCenteredString(GuiGraphics g, Minecraft mc, String text, int cx, int cy, float scale,
                                                 int color) {
        g.drawCenteredString(mc.font, text, cx, cy, color);
    }
}
