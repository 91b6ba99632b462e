// Stand-in for Minecraft's Options: the client settings the mod reads.
package net.minecraft.client;

public class Options {
    /** F1: the HUD is hidden. */
    public boolean hideGui;
    /** The render distance in chunks in effect (the game's default, 12). */
    public int getEffectiveRenderDistance() {
        return 12;
    }
}
