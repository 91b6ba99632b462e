// Stand-in for Minecraft's MouseHandler: the cursor is grabbed by the game while no screen is open.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean isMouseGrabbed() {
        return minecraft.screen == null;
    }
}
