// Stand-in for Mianbao's Torpedo_launcher_reloadProcedure: a block procedure; the other mod's own work
// is left out.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class Torpedo_launcher_reloadProcedure {
    /** Reloads the Mianbao torpedo launcher with the held torpedo. */
    public static void execute(LevelAccessor world, double x, double y, double z, BlockState blockstate, Entity entity) {
    }
}
