package com.cytalix.firecontrolcompat.compat.yuushya;

/**
 * The cannon systems a show block can be typed as. NONE is the plain show block.
 */
public enum YuushyaCannonType {
    /**
     * Order matters: byOrdinal and the ordinals depend on it.
     */
    NONE,
    MEDIUM,
    BIG;

    /** The type at the given ordinal, defaulting to NONE for anything out of range. */
    public static YuushyaCannonType byOrdinal(int ordinal) {
        YuushyaCannonType[] all = values();
        // For example, -1 or 3 both give NONE.
        return ordinal < 0 || ordinal >= all.length ? NONE : all[ordinal];
    }
}
