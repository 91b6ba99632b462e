/*
 * Server-to-client message carrying a single radar name of at most 32 characters. The client
 * applies it as the screen name through RadarNameState on the main thread. A null name on the
 * sending side arrives as an empty string, so the client handler never gets null from the wire.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.RadarNameState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RadarNameSyncPayload(String name)
        implements CustomPacketPayload {
    public static final Type<RadarNameSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("firecontrolcompat",
                    "radar_name_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RadarNameSyncPayload> STREAM_CODEC =
            StreamCodec.of(
                    RadarNameSyncPayload::write,
                    RadarNameSyncPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, RadarNameSyncPayload payload) {
        // The 32 limit must match readUtf(32) in read, or names between the two limits encode but
        // fail to decode.
        buf.writeUtf(payload.name == null ? "" : payload.name, 32);
    }

    private static RadarNameSyncPayload read(RegistryFriendlyByteBuf buf) {
        return new RadarNameSyncPayload(buf.readUtf(32));
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, STREAM_CODEC, RadarNameSyncPayload::handleClient);
    }

    public static void handleClient(RadarNameSyncPayload payload, IPayloadContext context) {
        // enqueueWork defers the update to the main client thread.
        context.enqueueWork(() -> RadarNameState.applyScreenName(payload.name));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
