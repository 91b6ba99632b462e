// Stand-in for Create Big Cannons' CBCCompatTransformers: hooks for other mods to move a spawn point; none here.
package rbasamoyai.createbigcannons;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CBCCompatTransformers {
    private CBCCompatTransformers() {
    }

    public static Vec3 transformVec3(Level level, Vec3 position, Vec3 motion) {
        return position;
    }
}
