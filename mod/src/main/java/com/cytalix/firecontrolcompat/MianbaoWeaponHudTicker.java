package com.cytalix.firecontrolcompat;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Per-tick refresh for the mianbao weapon HUD: calls
 * {@link MianbaoWeaponHud#heartbeatAll()} at the end of every server tick.
 */
@EventBusSubscriber(modid = "firecontrolcompat")
public final class MianbaoWeaponHudTicker {
    private MianbaoWeaponHudTicker() {}

    /**
     * Post fires at the end of each server tick, so heartbeatAll sees the state already changed
     * during that tick.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MianbaoWeaponHud.heartbeatAll();
    }
}
