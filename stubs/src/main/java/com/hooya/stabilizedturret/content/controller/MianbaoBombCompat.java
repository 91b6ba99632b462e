// Stand-in for the fire-control mod's MianbaoBombCompat: which aircraft weapon kinds are bombs (none of these are).
package com.hooya.stabilizedturret.content.controller;

public final class MianbaoBombCompat {
    private MianbaoBombCompat() {
    }

    public static boolean isBomb(MianbaoAircraftCompat.WeaponType weapon) {
        return false;
    }
}
