// Stand-in for Mianbao's Jdam1rackgoProcedure: a JDAM rack drops its guided bomb and is left empty.
package net.mcreator.myfirstmod.procedures;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModEntities;
import net.minecraft.world.level.LevelAccessor;

public class Jdam1rackgoProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z) {
        RackRelease.release(world, x, y, z, "jdam_1rack", MianbaosModernwarfareModEntities.JDAM_1TANSHE.get(),
            0.5, true);
    }
}
