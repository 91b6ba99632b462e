// Stand-in for Mianbao's AntimangrenadechangeProcedure: a block procedure; the other mod's own work
// is left out.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AntimangrenadechangeProcedure {
    /** Loads the held grenade into the Mianbao anti-personnel grenade launcher. */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
    }
}
