// Stand-in for Mianbao's CruisemissilelowgoProcedure: a cruise-missile rail launches its missile; no missile is launched here.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.level.LevelAccessor;

public class CruisemissilelowgoProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z) {
    }
}
