// Stand-in for the fire-control mod's OrdinaryAirDefenseGuidance: takes over ordinary air-defence missiles for a
// controller (the mod's mixins hook its adopt).
package com.hooya.stabilizedturret.content.controller;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class OrdinaryAirDefenseGuidance {
    private static final Map<Entity, StabilizerControllerBlockEntity> ADOPTED = new WeakHashMap<>();

    private OrdinaryAirDefenseGuidance() {
    }

    public static void adopt(Entity missile, StabilizerControllerBlockEntity controller) {
        ADOPTED.put(missile, controller);
    }

    /** The controller guiding the missile, or null. */
    public static StabilizerControllerBlockEntity guide(Entity missile) {
        return ADOPTED.get(missile);
    }

    public static boolean isOrdinaryType(EntityType<?> type) {
        return type != null && type.toString().contains("tanshe");
    }
}
