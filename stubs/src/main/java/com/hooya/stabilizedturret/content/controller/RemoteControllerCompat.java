// Stand-in for the fire-control mod's RemoteControllerCompat: the kinds of Create remote controller it reads.
package com.hooya.stabilizedturret.content.controller;

public final class RemoteControllerCompat {
    private RemoteControllerCompat() {
    }

    public enum Type {
        NORMAL, ADVANCED, WIRELESS
    }
}
