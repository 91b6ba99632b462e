/*
 * A server-to-client message carrying one flag, whether beam launch is vertical, which is handed
 * to BeamLaunchModeState on the client's main thread.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.BeamLaunchModeState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * No position travels with the flag; the value alone is applied.
 */
public record BeamLaunchModeSyncPayload(boolean vertical) implements CustomPacketPayload {
    public static final Type<BeamLaunchModeSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "beam_launch_mode_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BeamLaunchModeSyncPayload> STREAM_CODEC =
            StreamCodec.of(BeamLaunchModeSyncPayload::write, BeamLaunchModeSyncPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(final RegistryFriendlyByteBuf buffer,
            final BeamLaunchModeSyncPayload payload) {
        buffer.writeBoolean(payload.vertical);
    }

    private static BeamLaunchModeSyncPayload read(final RegistryFriendlyByteBuf buffer) {
        return new BeamLaunchModeSyncPayload(buffer.readBoolean());
    }

    /**
     * Registered under protocol version "1" in the client-bound direction only.
     */
    public static void register(final RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, STREAM_CODEC, BeamLaunchModeSyncPayload::handleClient);
    }

    /**
     * Applied through enqueueWork so the state change happens on the client main thread rather
     * than on the network thread.
     */
    public static void handleClient(final BeamLaunchModeSyncPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> BeamLaunchModeState.applyScreenVertical(payload.vertical));
    }
}
