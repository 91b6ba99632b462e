package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.GuidedMissileMode;

import net.minecraft.world.entity.Entity;

/** Guarded access to {@link GuidedMissileMode}. */
public final class NativeMissileMode {
    private NativeMissileMode() {
    }

    /**
     * Whether the missile is under mathematical guidance; false for null or when the check
     * fails.
     */
    public static boolean mathematical(Entity missile) {
        if (missile == null) {
            return false;
        }
        // Throwable is caught so an absent or incompatible guidance class reads as not
        // mathematical instead of failing the caller.
        try {
            return GuidedMissileMode.mathematical(missile);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
