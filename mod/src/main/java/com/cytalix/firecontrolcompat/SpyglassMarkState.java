/*
 * Holds one process-wide current mark in volatile statics. apply stores the id and point only when
 * weaponSystemView is true and a point is given; otherwise it clears both fields. Readers then
 * query isActive, structureId and point.
 */
package com.cytalix.firecontrolcompat;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class SpyglassMarkState {
    private static volatile boolean active;
    private static volatile UUID structureId;
    private static volatile Vec3 point;

    private SpyglassMarkState() {
    }

    public static void apply(boolean weaponSystemView, UUID id, Vec3 point) {
        active = weaponSystemView && point != null;
        structureId = active ? id : null;
        // Assigned through the class name because the parameter hides the field.
        SpyglassMarkState.point = active ? point : null;
    }

    public static boolean isActive() {
        return active && point != null;
    }

    public static UUID structureId() {
        return structureId;
    }

    public static Vec3 point() {
        return point;
    }
}
