// Stand-in for Minecraft's PathNavigation: where a mob was told to walk; the stand-in finds no path and moves nobody.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private Vec3 target;

    public boolean moveTo(double x, double y, double z, double speed) {
        target = new Vec3(x, y, z);
        return true;
    }

    /** The point the mob was last sent to, or null. */
    public Vec3 target() {
        return target;
    }
}
