/*
 * Recognises the traffic cone medium shell entity by its registry ID and holds that shell's spall
 * tuning constants.
 */
package com.cytalix.firecontrolcompat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class TrafficConeSpall {
    private static final String ENTITY_ID = "firecontrolcompat:traffic_cone_mediumshell";

    public static final double SPALL_COUNT_MODIFIER = 8.0D;
    public static final double SPALL_DAMAGE_MODIFIER = 1.15D;
    public static final double SPALL_CONE_MODIFIER = 0.45D;
    public static final int SPALL_FRAGMENT_FLOOR = 96;

    private TrafficConeSpall() {
    }

    public static boolean isTrafficCone(Entity entity) {
        if (entity == null) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Compares the full namespaced ID as a string, so a null entity or an unregistered type
        // gives false.
        return id != null && ENTITY_ID.equals(id.toString());
    }
}
