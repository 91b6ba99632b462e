// Stand-in for the fire-control mod's third-person aim HUD renderer (a mixin target; nothing is drawn here).
package com.hooya.stabilizedturret.client;

public final class ThirdPersonAimHudRenderer {
    private ThirdPersonAimHudRenderer() {
    }
}
