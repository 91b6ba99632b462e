package com.cytalix.firecontrolcompat;

/** Kind of cannon a lead_cannon fires as. */
public enum LeadCannonKind {
    SMALL_CANNON,
    MEDIUM_CANNON,
    BIG_CANNON;

    /**
     * Parses a kind name. Null, empty, unknown names and {@code MACHINE_GUN} all map to
     * {@link #SMALL_CANNON}.
     */
    public static LeadCannonKind fromName(String name) {
        if (name == null || name.isEmpty()) return SMALL_CANNON;
        // MACHINE_GUN has no constant here and is folded into the smallest kind.
        if ("MACHINE_GUN".equals(name)) return SMALL_CANNON;
        try {
            // valueOf is case-sensitive, so "small_cannon" ends up in the catch and still maps to
            // SMALL_CANNON.
            return LeadCannonKind.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return SMALL_CANNON;
        }
    }
}
