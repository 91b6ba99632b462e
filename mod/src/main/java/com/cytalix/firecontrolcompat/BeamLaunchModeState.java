/*
 * Holds the vertical beam-launch flag currently shown on screen; volatile makes writes visible
 * across threads.
 */
package com.cytalix.firecontrolcompat;

/** 界面当前显示的光束竖直发射模式。 */
public final class BeamLaunchModeState {
    private static volatile boolean screenVertical;

    private BeamLaunchModeState() {
    }

    public static boolean screenVertical() {
        return screenVertical;
    }

    public static void applyScreenVertical(boolean vertical) {
        screenVertical = vertical;
    }
}
