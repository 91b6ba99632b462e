// Stand-in for Mianbao's AntimangrenadeFireProcedure: a block procedure; the other mod's own work
// is left out.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.level.LevelAccessor;

public class AntimangrenadeFireProcedure {
    /** Fires the Mianbao anti-personnel grenade launcher. */
    public static void execute(LevelAccessor world, double x, double y, double z) {
    }
}
