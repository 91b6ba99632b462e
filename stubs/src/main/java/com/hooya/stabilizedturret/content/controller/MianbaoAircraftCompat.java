// Stand-in for the fire-control mod's MianbaoAircraftCompat: the weapon kinds of an aircraft's racks.
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public final class MianbaoAircraftCompat {
    private MianbaoAircraftCompat() {
    }

    /** The weapon kind of the rack the binding points at; racks are told apart by the fire-control mod. */
    public static WeaponType weaponAt(Level level, BindingRef rack) {
        return rack == null ? WeaponType.NONE : WeaponType.AIR_TO_GROUND_DIRECT;
    }

    public enum WeaponType {
        NONE, CLOSE, AIR_TO_GROUND_DIRECT;

        public Component displayName() {
            return Component.literal(name());
        }
    }
}
