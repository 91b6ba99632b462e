/*
 * Client-only mod-bus listener that hands key mapping registration and client setup to
 * BlueprintExporter, keeping no state. These are mod lifecycle events, which is why it declares
 * bus = MOD, unlike the game-bus tick and command listener. The loader, not this class, decides
 * when each one fires.
 */
package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.blueprint.BlueprintExporter;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class BlueprintClientSetup {
    /**
     * Private constructor, because the loader only calls the static handlers.
     */
    private BlueprintClientSetup() {
    }

    @SuppressWarnings("unused") // auto-discovered by the @EventBusSubscriber mechanism
    @SubscribeEvent
    public static void onRegisterKeys(final RegisterKeyMappingsEvent event) { BlueprintExporter.onRegisterKeys(event); }

    @SuppressWarnings("unused") // auto-discovered by the @EventBusSubscriber mechanism
    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) { BlueprintExporter.onClientSetup(event); }
}
