package com.cytalix.firecontrolcompat.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

/**
 * Red square outline drawn around the screen projection of a locked target's
 * world position, using plain HUD fill primitives.
 */
public final class SeekerLockFrame {

    private static final int LOCK_RED = 0xFFFF3030;

    private SeekerLockFrame() {}

    /** Draws the lock frame; returns whether anything was drawn. */
    public static boolean draw(GuiGraphics graphics, Minecraft minecraft,
                               Vec3 target, boolean locked, boolean holding, float partialTick) {
        // Returning false tells the caller nothing was drawn this frame.
        if (!holding || !locked || target == null || minecraft == null || minecraft.level == null) {
            return false;
        }
        int[] screenPos = LeadArrowRenderer.projectWorldPoint(
            minecraft, target, graphics.guiWidth(), graphics.guiHeight(), partialTick);
        // A null projection means no screen position is available, so no frame is drawn.
        if (screenPos == null) {
            return false;
        }
        int s = 8; // half side: 16x16 px square
        int x = screenPos[0], y = screenPos[1];
        // Each edge is a 1 px strip and the strips overlap at the corners. With a centre at 100,
        // the square spans 92 to 108.
        graphics.fill(x - s, y - s, x + s, y - s + 1, LOCK_RED); // top
        graphics.fill(x - s, y + s - 1, x + s, y + s, LOCK_RED); // bottom
        graphics.fill(x - s, y - s, x - s + 1, y + s, LOCK_RED); // left
        graphics.fill(x + s - 1, y - s, x + s, y + s, LOCK_RED); // right
        return true;
    }
}
