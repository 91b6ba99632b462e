// Stand-in for the fire-control mod's client aim state: what the server last told the client about its aiming.
package com.hooya.stabilizedturret.client;

import net.minecraft.world.phys.Vec3;

public final class ClientAimState {
    private static volatile boolean active;
    private static volatile boolean seatedAtBoundController;
    private static volatile boolean scoped;
    private static volatile boolean podView;
    private static volatile boolean headAimEnabled;
    private static volatile boolean lockFirstPerson;
    private static volatile boolean opticalLockActive;
    private static volatile boolean opticalLockSearching;
    private static volatile Vec3 opticalLockPoint;
    private static volatile Vec3 headAimTargetDirection;

    private ClientAimState() {
    }

    public static boolean isActive() { return active; }
    public static boolean isSeatedAtBoundController() { return seatedAtBoundController; }
    public static boolean isScoped() { return scoped; }
    public static boolean isPodView() { return podView; }
    public static boolean isHeadAimEnabled() { return headAimEnabled; }
    public static boolean shouldLockFirstPerson() { return lockFirstPerson; }
    public static boolean isOpticalLockActive() { return opticalLockActive; }
    public static boolean isOpticalLockSearching() { return opticalLockSearching; }
    public static Vec3 getOpticalLockDisplayPoint(float partialTick) { return opticalLockPoint; }
    public static Vec3 getHeadAimTargetDirection() { return headAimTargetDirection; }

    /** The server's aim session reaches the client. */
    public static void set(boolean isActive, boolean seated, boolean isScoped, boolean isPodView, boolean headAim) {
        active = isActive;
        seatedAtBoundController = seated;
        scoped = isScoped;
        podView = isPodView;
        headAimEnabled = headAim;
    }

    /** The server's optical lock reaches the client. */
    public static void setOpticalLock(boolean isActive, boolean searching, Vec3 point) {
        opticalLockActive = isActive;
        opticalLockSearching = searching;
        opticalLockPoint = point;
    }
}
