// Stand-in for the fire-control mod's client TV-guidance state.
package com.hooya.stabilizedturret.client;

public final class ClientTelevisionGuidanceState {
    private static volatile boolean active;

    private ClientTelevisionGuidanceState() {
    }

    public static boolean isActive() { return active; }
    public static void setActive(boolean value) { active = value; }
}
