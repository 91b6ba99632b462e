/*
 * Adds the sub-level IDs welded to a host sub-level, reading them from an optional toolgun mod's
 * constraint repository through reflection. The three methods it needs are looked up once, on
 * first use, and cached in static fields. If the mod is absent or the lookup fails,
 * addWeldPartners does nothing.
 */
package com.cytalix.firecontrolcompat;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class ToolgunWelds {
    public static final String MOD_ID = "create_aeronautics_toolgun";
    private static final String REPOSITORY = "com.envx.aeronauticsstructuretool.toolgun.constraint.ConstraintRuntimeRepository";
    private static final String CONSTRAINT = "com.envx.aeronauticsstructuretool.toolgun.constraint.TrackedConstraint";
    /**
     * Set before the lookup runs, so a failed lookup is never retried; a null forSubLevel marks
     * that failure.
     */
    private static boolean resolved;
    private static Method forSubLevel;
    private static Method firstSubLevelId;
    private static Method secondSubLevelId;

    private ToolgunWelds() {
    }

    /**
     * For each constraint touching the host, adds the ID at the other end. Null constraints and
     * null IDs are skipped. Any reflection error ends the loop quietly and keeps the partners
     * already added.
     */
    public static void addWeldPartners(Collection<UUID> partners, UUID hostId) {
        if (partners == null || hostId == null || !resolve()) return;
        try {
            Object result = forSubLevel.invoke(null, hostId);
            if (!(result instanceof List<?> constraints)) return;
            for (Object constraint : constraints) {
                if (constraint == null) continue;
                UUID first = (UUID) firstSubLevelId.invoke(constraint);
                UUID second = (UUID) secondSubLevelId.invoke(constraint);
                if (first == null || second == null) continue;
                if (hostId.equals(first)) partners.add(second);
                else if (hostId.equals(second)) partners.add(first);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean resolve() {
        if (resolved) return forSubLevel != null;
        resolved = true;
        if (!FireControlCompat.isModLoaded(MOD_ID)) return false;
        try {
            Class<?> rawRepository = Class.forName(REPOSITORY);
            Class<?> rawConstraint = Class.forName(CONSTRAINT);
            Method nextForSubLevel = rawRepository.getMethod("forSubLevel", UUID.class);
            Method nextFirst = rawConstraint.getMethod("firstSubLevelId");
            Method nextSecond = rawConstraint.getMethod("secondSubLevelId");
            // The fields are set only after all three lookups succeed.
            forSubLevel = nextForSubLevel;
            firstSubLevelId = nextFirst;
            secondSubLevelId = nextSecond;
        } catch (Throwable ignored) {
            forSubLevel = null;
        }
        return forSubLevel != null;
    }
}
