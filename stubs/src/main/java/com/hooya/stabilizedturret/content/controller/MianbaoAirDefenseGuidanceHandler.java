// Stand-in for the fire-control mod's MianbaoAirDefenseGuidanceHandler: its per-tick air-defence guidance, which this
// mod's mixin follows, subscribed to the end of each server tick; the stand-in guides nothing.
package com.hooya.stabilizedturret.content.controller;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoAirDefenseGuidanceHandler {
    private MianbaoAirDefenseGuidanceHandler() {
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
    }
}
