// Stand-in for Mianbao's MissileGuidanceData: a launched missile takes the guidance data its launcher holds (the
// launcher block entity's persistent data).
package net.mcreator.myfirstmod.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class MissileGuidanceData {
    private MissileGuidanceData() {
    }

    public static void copyFromLauncher(LevelAccessor level, BlockPos launcher, Entity missile) {
        BlockEntity be = level == null || launcher == null ? null : level.getBlockEntity(launcher);
        if (be != null && missile != null) missile.getPersistentData().merge(be.getPersistentData());
    }
}
