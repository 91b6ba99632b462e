// Stand-in for the fire-control mod's CannonMountCompat: whether a bound cannon mount carries an assembled cannon. The
// stand-in world holds no contraptions: a mount counts as assembled once its muzzle is known (CannonBallisticsCompat).
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.world.level.Level;

public final class CannonMountCompat {
    private CannonMountCompat() {
    }

    public static boolean hasAssembledCannon(Level level, BindingRef binding) {
        return CannonBallisticsCompat.getMuzzlePosition(level, binding) != null;
    }
}
