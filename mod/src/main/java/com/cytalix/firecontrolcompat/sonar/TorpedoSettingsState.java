/*
 * Holds one shared set of torpedo settings in static fields: accept overwrites the hold-depth
 * flag, depth and activation distance together, and the getters read them back. Until the first
 * accept the values are false, 8 and 0.
 */
package com.cytalix.firecontrolcompat.sonar;

import com.cytalix.firecontrolcompat.FireControlLeadSettings;

/** 鱼雷设定当前值（定深/深度/触发距离），写入时按范围钳制。 */
public final class TorpedoSettingsState {
    private static final boolean DEFAULT_HOLD_DEPTH = false;
    private static final double DEFAULT_DEPTH = 8;
    private static final double DEFAULT_ACTIVATION = 0;
    private static boolean holdDepth = DEFAULT_HOLD_DEPTH;
    private static double depth = DEFAULT_DEPTH;
    private static double activation = DEFAULT_ACTIVATION;

    private TorpedoSettingsState() {}

    /**
     * Only depth and activation go through the FireControlLeadSettings clamps; the hold-depth flag
     * is stored exactly as passed.
     */
    public static void accept(boolean nextHoldDepth, double nextDepth, double nextActivation) {
        holdDepth = nextHoldDepth;
        depth = FireControlLeadSettings.clampTorpedoDepth(nextDepth);
        activation = FireControlLeadSettings.clampTorpedoActivation(nextActivation);
    }

    public static boolean holdDepth() { return holdDepth; }
    public static double depth() { return depth; }
    public static double activation() { return activation; }
}
