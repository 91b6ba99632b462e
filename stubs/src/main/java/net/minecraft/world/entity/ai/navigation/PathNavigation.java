// Stand-in for Minecraft's PathNavigation: where a mob was told to walk; the stand-in finds no path and moves nobody.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    public boolean moveTo(double x, double y, double z, double speed) {
        return true;
    }

    public void stop() {
    }
}
