// Stand-in for Blaze3D's Window: the game window's size (no window is opened).
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGuiScaledWidth() { return width; }
    public int getGuiScaledHeight() { return height; }

    /** The native window handle; 0, as no window is opened. */
    public long getWindow() { return 0L; }
}
