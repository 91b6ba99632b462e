/*
 * Client-only game-bus listener that forwards each post-phase client tick and the client command
 * registration event straight to BlueprintExporter. It keeps no state of its own, and the
 * annotation makes the loader subscribe its static methods, so the class is never instantiated.
 */
package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.blueprint.BlueprintExporter;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT)
public final class BlueprintClientEvents {
    /**
     * Private constructor, because only the static handlers are used.
     */
    private BlueprintClientEvents() {
    }

    @SuppressWarnings("unused") // auto-discovered by the @EventBusSubscriber mechanism
    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) { BlueprintExporter.onClientTick(event); }

    @SuppressWarnings("unused") // auto-discovered by the @EventBusSubscriber mechanism
    @SubscribeEvent
    public static void onRegisterClientCommands(final RegisterClientCommandsEvent event) { BlueprintExporter.onRegisterClientCommands(event); }
}
