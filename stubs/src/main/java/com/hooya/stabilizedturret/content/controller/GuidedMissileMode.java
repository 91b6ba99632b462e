// Stand-in for the fire-control mod's GuidedMissileMode: whether guided missiles fly as mathematical (virtual) rounds,
// as its setting says.
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.world.entity.Entity;

public final class GuidedMissileMode {
    private static volatile boolean mathematical;

    private GuidedMissileMode() {
    }

    public static boolean mathematical(Entity missile) {
        return missile != null && mathematical;
    }

    /** The fire-control mod's guided-missile mode setting. */
    public static void setMathematical(boolean on) {
        mathematical = on;
    }
}
