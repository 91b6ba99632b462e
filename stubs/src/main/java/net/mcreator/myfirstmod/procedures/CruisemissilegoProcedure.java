// Stand-in for Mianbao's CruisemissilegoProcedure: the cruise-missile rail launches its missile.
package net.mcreator.myfirstmod.procedures;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModEntities;
import net.minecraft.world.level.LevelAccessor;

public class CruisemissilegoProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z) {
        RackRelease.release(world, x, y, z, "cruisemissilerack", MianbaosModernwarfareModEntities.CRUISEMISSILETANSHE.get(),
            1.0, false);
    }
}
