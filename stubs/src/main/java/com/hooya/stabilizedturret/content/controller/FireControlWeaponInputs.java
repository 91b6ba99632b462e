// Stand-in for the fire-control mod's FireControlWeaponInputs: which weapon an input slot selects.
package com.hooya.stabilizedturret.content.controller;

public final class FireControlWeaponInputs {
    private FireControlWeaponInputs() {
    }

    public static MianbaoAircraftCompat.WeaponType aircraftWeapon(int input) {
        return input == 0 ? MianbaoAircraftCompat.WeaponType.CLOSE : MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT;
    }
}
