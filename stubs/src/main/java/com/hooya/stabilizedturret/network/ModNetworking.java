// Stand-in for the fire-control mod's network registration: its payloads, registered on its mod bus.
package com.hooya.stabilizedturret.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Registers one client-bound and one server-bound payload under protocol version "1".
 */
@EventBusSubscriber(modid = "create_fire_control", bus = EventBusSubscriber.Bus.MOD)
public final class ModNetworking {
    private ModNetworking() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(OpenControllerPayload.TYPE, OpenControllerPayload.STREAM_CODEC,
            OpenControllerPayload::handleClient)
            .playToServer(AimDirectionPayload.TYPE, AimDirectionPayload.STREAM_CODEC, AimDirectionPayload::handle);
    }
}
