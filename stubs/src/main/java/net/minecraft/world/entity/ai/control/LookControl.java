// Stand-in for Minecraft's LookControl: the point a mob wants to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.phys.Vec3;

public class LookControl {
    private Vec3 wanted;

    public void setLookAt(double x, double y, double z) {
        wanted = new Vec3(x, y, z);
    }

    public void setLookAt(Vec3 target) {
        wanted = target;
    }

    /** The point last asked for, or null. */
    public Vec3 wanted() {
        return wanted;
    }
}
