// Stand-in for the fire-control mod's MianbaoMissileGuidanceHandler: the per-tick guidance of guided missiles, which this mod's mixin follows; the stand-in guides nothing.
package com.hooya.stabilizedturret.content.controller;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class MianbaoMissileGuidanceHandler {
    private MianbaoMissileGuidanceHandler() {
    }

    public static void onServerTickPost(ServerTickEvent.Post event) {
    }
}
