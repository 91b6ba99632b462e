// Stand-in for the fire-control mod's MianbaoRemoteWeaponStationCompat: drives a bound Mianbao remote weapon station.
// The stand-in world has none, so there is nothing to fire.
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.world.level.Level;

public final class MianbaoRemoteWeaponStationCompat {
    private MianbaoRemoteWeaponStationCompat() {
    }

    public static void tickFireControl(Level level, BindingRef station, boolean firing) {
    }
}
