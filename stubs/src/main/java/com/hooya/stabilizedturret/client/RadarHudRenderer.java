// Stand-in for the fire-control mod's radar HUD renderer (the mod's mixins relabel what it draws; nothing is drawn here).
package com.hooya.stabilizedturret.client;

public final class RadarHudRenderer {
    private RadarHudRenderer() {
    }
}
