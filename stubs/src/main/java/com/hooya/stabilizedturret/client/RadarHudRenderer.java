// Stand-in for the fire-control mod's radar HUD renderer (the mod's mixins relabel what it draws; nothing is drawn here).
package com.hooya.stabilizedturret.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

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

    /** Draws a frame round each radar contact in view. */
    public static void renderWorldFrames(GuiGraphics g, Minecraft mc, float partialTick) {
        for (ClientRadarState.Contact contact : ClientRadarState.getContacts()) {
            ScreenPoint at = project(mc, contact.center(), g.guiWidth(), g.guiHeight(), partialTick);
            if (at != null) g.renderOutline(at.x() - 8, at.y() - 8, 16, 16, 0xFF00FF22);
        }
    }

    /** The aircraft weapon lines of the HUD: the selected weapon's name, none while nothing is selected. */
    public static List<net.minecraft.network.chat.Component> aircraftWeaponHudLines(
            com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat.WeaponType selected) {
        if (selected == null || selected == com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat.WeaponType.NONE) {
            return List.of();
        }
        return List.of(selected.displayName());
    }

    /** A point on the screen. */
    record ScreenPoint(int x, int y) {
    }

    /** Where a world point shows on a screen of that size, seen from the player's eye with a 70 degree view, or null. */
    static ScreenPoint project(Minecraft mc, Vec3 world, int width, int height, float partialTick) {
        if (mc == null || mc.player == null || world == null) return null;
        Vec3 forward = mc.player.getViewVector(partialTick).normalize();
        Vec3 right = forward.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1.0E-8 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 up = right.cross(forward).normalize();
        Vec3 rel = world.subtract(mc.player.getEyePosition(partialTick));
        double depth = rel.dot(forward);
        if (depth <= 0.05) return null;
        double scale = (height / 2.0) / Math.tan(Math.toRadians(70.0) / 2.0);
        return new ScreenPoint((int) Math.round(width / 2.0 + rel.dot(right) / depth * scale),
            (int) Math.round(height / 2.0 - rel.dot(up) / depth * scale));
    }

    private static void drawScaledCenteredString(GuiGraphics g, Minecraft mc, String text, int cx, int cy, float scale,
                                                 int color) {
        g.drawCenteredString(mc.font, text, cx, cy, color);
    }
}
