// Stand-in for Mianbao's High_explosive_visual_guided_torpedo_goProcedure: a block procedure; the other mod's own work
// is left out.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.level.LevelAccessor;

public class High_explosive_visual_guided_torpedo_goProcedure {
    /** Fires the torpedo hung on a Mianbao rack. */
    public static void execute(LevelAccessor world, double x, double y, double z) {
    }
}
