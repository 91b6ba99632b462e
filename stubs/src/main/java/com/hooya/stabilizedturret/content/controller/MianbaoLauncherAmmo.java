// Stand-in for the fire-control mod's MianbaoLauncherAmmo: the rounds the fire-control mod itself counts on a Mianbao
// launcher block entity; it counts none here, so what the launcher holds comes from this mod's additions.
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class MianbaoLauncherAmmo {
    private MianbaoLauncherAmmo() {
    }

    public static int airDefense(BlockEntity launcher) {
        return 0;
    }

    public static int antiTank(BlockEntity launcher, String atType) {
        return 0;
    }
}
