package com.cytalix.firecontrolcompat.compat.yuushya;

/** A Yuushya cannon part the convert overlay can switch to (or, for {@link YuushyaCannonType#NONE}, dismantle), by
 *  swapping its show block. The available types come from {@link YuushyaBigCannonCompat#selectableTypes()} —
 *  {@link #NONE} dismantles, the rest convert. */
public enum YuushyaCannonType {
    /** Not a cannon; converting to it reverts the part to a plain show block. */
    NONE,
    /** Medium cannon barrel, provided by {@link YuushyaMediumCannonCompat}. */
    MEDIUM,
    /** Big cannon show barrel of {@link YuushyaBigCannonCompat}. */
    BIG,
    /** Single cannon barrels named after {@code cbcmoreshells} blocks; not convert targets. */
    SINGLE_SLATE_ALLOY,
    SINGLE_BRASS,
    SINGLE_STEEL,
    LARGE_SINGLE_SLATE_ALLOY,
    LARGE_SINGLE_BRASS,
    LARGE_SINGLE_STEEL,
    MILITARY_SLATE_ALLOY,
    LARGE_MILITARY_SLATE_ALLOY;

    /** Inverse of {@link Enum#ordinal()}; maps out-of-range values to {@link #NONE}. */
    public static YuushyaCannonType byOrdinal(int ordinal) {
        YuushyaCannonType[] values = values();
        // Decodes a stored ordinal. An out-of-range value becomes NONE instead of throwing, but
        // reordering the constants changes what already stored ordinals mean.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
    }
}
