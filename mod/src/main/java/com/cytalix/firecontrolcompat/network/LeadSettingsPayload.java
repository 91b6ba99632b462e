/*
 * Carries nine settings values from a client to the server. write and read turn the record into
 * bytes and back in one fixed field order, register binds the payload type, codec and server
 * handler, and handleServer passes the decoded values on to FireControlLeadSettings.apply.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.FireControlLeadSettings;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-server lead settings from the Eye Settings page, applied to the shared settings on the server.
 */
public record LeadSettingsPayload(boolean gunLeadEnabled, boolean beamVerticalLaunch, double beamProximityRange,
        boolean speedGateEnabled, double speedGateSpeed, boolean imageLockEnabled, boolean torpedoHoldDepth,
        double torpedoDepth, double torpedoActivation) implements CustomPacketPayload {
    public static final Type<LeadSettingsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "lead_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LeadSettingsPayload> STREAM_CODEC =
            StreamCodec.of(LeadSettingsPayload::write, LeadSettingsPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Fields go out in record order with no tags, so read must take them in exactly this sequence.
     * Moving one line shifts every later field: for example, a double would be read as a boolean
     * followed by seven stray bytes.
     */
    private static void write(final RegistryFriendlyByteBuf buffer, final LeadSettingsPayload payload) {
        buffer.writeBoolean(payload.gunLeadEnabled);
        buffer.writeBoolean(payload.beamVerticalLaunch);
        buffer.writeDouble(payload.beamProximityRange);
        buffer.writeBoolean(payload.speedGateEnabled);
        buffer.writeDouble(payload.speedGateSpeed);
        buffer.writeBoolean(payload.imageLockEnabled);
        buffer.writeBoolean(payload.torpedoHoldDepth);
        buffer.writeDouble(payload.torpedoDepth);
        buffer.writeDouble(payload.torpedoActivation);
    }

    private static LeadSettingsPayload read(final RegistryFriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so each read here lines up with the write at the
        // same position, and the constructor order matches the record's field order.
        return new LeadSettingsPayload(buffer.readBoolean(), buffer.readBoolean(), buffer.readDouble(),
                buffer.readBoolean(), buffer.readDouble(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readDouble(), buffer.readDouble());
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        // Registered for play-to-server only, so clients register no handler for it.
        event.registrar("1").playToServer(TYPE, STREAM_CODEC, LeadSettingsPayload::handleServer);
    }

    public static void handleServer(final LeadSettingsPayload payload, final IPayloadContext context) {
        // enqueueWork runs the apply on the main server thread rather than the network thread,
        // keeping it in step with the game tick.
        context.enqueueWork(() -> {
            // The values are applied only when the sender is a server player.
            if (!(context.player() instanceof ServerPlayer)) return;
            FireControlLeadSettings.apply(payload.gunLeadEnabled, payload.beamVerticalLaunch,
                    payload.beamProximityRange, payload.speedGateEnabled, payload.speedGateSpeed,
                    payload.imageLockEnabled, payload.torpedoHoldDepth, payload.torpedoDepth,
                    payload.torpedoActivation);
        });
    }
}
