package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.StartupProbe;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-side startup checkpoints identifying which client stage stalls. */
@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class StartupProbeClient {

    private StartupProbeClient() {
    }

    /**
     * This class listens on the mod bus. The tick listener goes on the game bus, because client
     * tick events fire there.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        StartupProbe.stage("client-setup", StartupProbe.tick());
        // Client ticks only run once setup has returned.
        NeoForge.EVENT_BUS.addListener(StartupProbeClient::onClientTick);
        try {
            CompatBvr.report();
        } catch (Throwable ignored) {
            // Never let the diagnosis break client setup.
        }
    }

    /**
     * This listener is never removed, so finish() runs on every client tick and must tolerate
     * repeated calls.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        StartupProbe.finish(); // setup returned, startup is past here
    }
}
