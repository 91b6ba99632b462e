// Stand-in for the fire-control mod's MianbaoAirDefenseGuidanceHandler: its per-tick air-defence guidance, which this
// mod's mixin follows; the stand-in guides nothing.
package com.hooya.stabilizedturret.content.controller;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class MianbaoAirDefenseGuidanceHandler {
    private MianbaoAirDefenseGuidanceHandler() {
    }

    public static void onServerTickPost(ServerTickEvent.Post event) {
    }
}
