// Stand-in for Mianbao's BombgoProcedure: a bomb rack drops its bomb and is left empty.
package net.mcreator.myfirstmod.procedures;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModEntities;
import net.minecraft.world.level.LevelAccessor;

public class BombgoProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z) {
        RackRelease.release(world, x, y, z, "bombrack", MianbaosModernwarfareModEntities.BOMBTANSHE.get(),
            0.5, true);
    }
}
