/*
 * Holds on the client the last controller values received by apply, which overwrites all four
 * fields and logs them; matches compares a position and sub-level with the stored controller, and
 * kind and charge read the stored values back.
 */
package com.cytalix.firecontrolcompat;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class ControllerLeadClientState {
    private static volatile BlockPos controllerPos;
    private static volatile UUID controllerSubLevel;
    private static volatile LeadCannonKind kind;
    /**
     * Stays -1 until the first apply call.
     */
    private static volatile int charge = -1;

    private ControllerLeadClientState() {
    }

    public static void apply(BlockPos pos, UUID subLevel, LeadCannonKind leadKind, int chargeState) {
        controllerPos = pos;
        controllerSubLevel = subLevel;
        kind = leadKind;
        charge = chargeState;
        try {
            FireControlCompat.LOGGER.info("[firecontrolcompat] lead-sync recv pos={} sub={} kind={} charge={}",
                    pos, subLevel, leadKind, chargeState);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Once positions are equal, a null sub-level on either side counts as a match; e.g. a stored
     * null sub-level matches any sub-level at that position.
     */
    public static boolean matches(BlockPos pos, UUID subLevel) {
        if (pos == null || controllerPos == null || !controllerPos.equals(pos)) {
            return false;
        }
        if (subLevel == null || controllerSubLevel == null) {
            return true;
        }
        return subLevel.equals(controllerSubLevel);
    }

    public static LeadCannonKind kind() {
        return kind;
    }

    public static int charge() {
        return charge;
    }
}
