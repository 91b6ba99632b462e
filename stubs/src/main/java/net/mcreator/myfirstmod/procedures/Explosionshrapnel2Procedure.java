// Stand-in for Mianbao's modern-warfare shrapnel burst: throws fragments from the point; none are thrown here.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.level.LevelAccessor;

public class Explosionshrapnel2Procedure {
    public static void execute(LevelAccessor world, double x, double y, double z) {
    }
}
