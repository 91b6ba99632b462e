package com.cytalix.firecontrolcompat.client;

import com.hooya.stabilizedturret.client.ClientRadarState;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The lead arrow on the aim HUD: from a locked target's screen point towards where it will be one
 * second on, given how its radar contact moves.
 */
public final class LeadArrowRenderer {
    /** Vertical field of view the HUD projects with, in degrees. */
    private static final double FOV_DEGREES = 70.0;
    /** A contact is taken to be the target when its centre is this close, in blocks. */
    private static final double MATCH_RANGE = 4.0;
    /** How far ahead the arrow points, in ticks of target motion. */
    private static final double LEAD_TICKS = 20.0;
    private static final int COLOR = 0xEEFFAA00;

    private LeadArrowRenderer() {
    }

    /**
     * The screen position {x, y} of a world point seen from the player's eye, or null when the point
     * is behind the eye or there is no player.
     */
    public static int[] projectWorldPoint(Minecraft minecraft, Vec3 worldPoint, int screenWidth, int screenHeight,
                                         float partialTick) {
        if (minecraft == null || worldPoint == null || screenHeight <= 0) {
            return null;
        }
        Entity viewer = minecraft.player;
        if (viewer == null) {
            return null;
        }
        Vec3 forward = viewer.getViewVector(partialTick).normalize();
        Vec3 right = forward.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 1.0E-8) {
            right = new Vec3(1, 0, 0);
        }
        right = right.normalize();
        Vec3 up = right.cross(forward).normalize();
        Vec3 rel = worldPoint.subtract(viewer.getEyePosition(partialTick));
        double depth = rel.dot(forward);
        if (depth <= 0.05) {
            return null;
        }
        double scale = (screenHeight / 2.0) / Math.tan(Math.toRadians(FOV_DEGREES) / 2.0);
        int x = (int) Math.round(screenWidth / 2.0 + rel.dot(right) / depth * scale);
        int y = (int) Math.round(screenHeight / 2.0 - rel.dot(up) / depth * scale);
        return new int[] {x, y};
    }

    /** The contact the lead was last worked out for: its id, where its centre last moved and when, and its velocity. */
    private static UUID lastId;
    private static Vec3 lastCentre;
    private static long lastMoved;
    private static Vec3 lastVelocity;

    /**
     * The velocity (blocks per tick) of the radar contact at the target point, from how far its centre moved since it
     * last moved; null for a contact seen only once, or when no contact is at the point.
     */
    public static Vec3 velocityFor(Vec3 target) {
        Minecraft minecraft = Minecraft.getInstance();
        if (target == null || minecraft == null || minecraft.level == null) {
            return null;
        }
        for (ClientRadarState.Contact contact : ClientRadarState.getContacts()) {
            if (contact.center().distanceTo(target) > MATCH_RANGE) {
                continue;
            }
            long now = minecraft.level.getGameTime();
            Vec3 centre = contact.center();
            if (!contact.id().equals(lastId)) {
                lastId = contact.id();
                lastVelocity = null;
            } else if (centre.equals(lastCentre) || now <= lastMoved) {
                return lastVelocity;
            } else {
                lastVelocity = centre.subtract(lastCentre).scale(1.0 / (now - lastMoved));
            }
            lastCentre = centre;
            lastMoved = now;
            return lastVelocity;
        }
        return null;
    }

    /** Draws the arrow from (x, y) towards the target's projected lead point. */
    public static void draw(GuiGraphics graphics, int x, int y, Minecraft minecraft, float partialTick, Vec3 target,
                            Vec3 velocity) {
        if (graphics == null || target == null || velocity == null || velocity.lengthSqr() < 1.0E-6) {
            return;
        }
        int[] lead = projectWorldPoint(minecraft, target.add(velocity.scale(LEAD_TICKS)),
                graphics.guiWidth(), graphics.guiHeight(), partialTick);
        if (lead == null) {
            return;
        }
        int dx = lead[0] - x;
        int dy = lead[1] - y;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        for (int i = 0; i <= steps; i += 2) {
            int px = x + dx * i / Math.max(1, steps);
            int py = y + dy * i / Math.max(1, steps);
            graphics.fill(px, py, px + 1, py + 1, COLOR);
        }
        graphics.fill(lead[0] - 2, lead[1] - 2, lead[0] + 2, lead[1] + 2, COLOR);
    }
}
