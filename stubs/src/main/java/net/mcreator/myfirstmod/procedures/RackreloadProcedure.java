// Stand-in for Mianbao's RackreloadProcedure: a block procedure; the other mod's own work
// is left out.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class RackreloadProcedure {
    /** Reloads a Mianbao rack. */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
    }
}
