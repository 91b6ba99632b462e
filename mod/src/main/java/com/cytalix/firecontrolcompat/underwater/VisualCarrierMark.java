package com.cytalix.firecontrolcompat.underwater;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/**
 * Holds the shooter of a visual-calibration firing between arming and clearing.
 */
public final class VisualCarrierMark {
    /**
     * A single static slot shared across levels; a second arm() overwrites the first.
     */
    private static UUID shooter;

    private VisualCarrierMark() {
    }

    /** Arm a visual-calibration firing by {@code entity}. */
    public static void arm(final LivingEntity entity) {
        // Passing a null entity disarms the mark.
        shooter = entity == null ? null : entity.getUUID();
    }

    /** The armed shooter, or null. */
    public static UUID shooter() {
        return shooter;
    }

    public static void clear() {
        shooter = null;
    }
}
