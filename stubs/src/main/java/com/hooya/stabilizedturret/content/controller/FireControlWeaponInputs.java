// Stand-in for the fire-control mod's FireControlWeaponInputs: which weapon an input slot selects.
package com.hooya.stabilizedturret.content.controller;

public final class FireControlWeaponInputs {
    private FireControlWeaponInputs() {
    }

    /** The ground weapon group an input slot selects, or null. */
    public static GroundWeapon groundWeapon(int input) {
        return switch (input) {
            case 0 -> GroundWeapon.AIR_DEFENSE;
            case 1 -> GroundWeapon.HIGH_SPEED_AIR_DEFENSE;
            case 2 -> GroundWeapon.ANTI_TANK;
            default -> null;
        };
    }

    /** The controller's ground weapon groups. */
    public enum GroundWeapon {
        AIR_DEFENSE, HIGH_SPEED_AIR_DEFENSE, ANTI_TANK;

        /** Whether the group fires this air-defence round: ordinary rounds for air defence, the others for high speed. */
        public boolean acceptsAaRound(boolean ordinary) {
            return this == (ordinary ? AIR_DEFENSE : HIGH_SPEED_AIR_DEFENSE);
        }
    }

    /** The label of an input slot on the inputs page: the aircraft weapon it selects. */
    public static net.minecraft.network.chat.Component label(int input) {
        return aircraftWeapon(input).displayName();
    }

    public static MianbaoAircraftCompat.WeaponType aircraftWeapon(int input) {
        return input == 0 ? MianbaoAircraftCompat.WeaponType.CLOSE : MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT;
    }
}
