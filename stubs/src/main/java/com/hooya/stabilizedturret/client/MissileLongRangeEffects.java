// Stand-in for the fire-control mod's MissileLongRangeEffects: its long-range missile visuals. The mod only looks for
// the class (client/CompatBvr), so it holds no members; nothing is drawn.
package com.hooya.stabilizedturret.client;

public final class MissileLongRangeEffects {
    private MissileLongRangeEffects() {
    }
}
