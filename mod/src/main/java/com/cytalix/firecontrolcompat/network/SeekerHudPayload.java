package com.cytalix.firecontrolcompat.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-to-client weapon HUD state of the seated player's controller, sent every tick: the real
 * name of the air-to-ground slot (empty for none) and whether the air-launched infrared missile is
 * selected. The client keeps the last one, with when it came.
 */
public record SeekerHudPayload(String slotName, boolean irSelected) implements CustomPacketPayload {
    public static final Type<SeekerHudPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "seeker_hud"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SeekerHudPayload> STREAM_CODEC =
            StreamCodec.of(SeekerHudPayload::write, SeekerHudPayload::read);
    /** A HUD state older than this is stale and the stock labels show again. */
    private static final long FRESH_MILLIS = 1000L;

    private static volatile long receivedAt = Long.MIN_VALUE;
    private static volatile long nameReceivedAt = Long.MIN_VALUE;
    private static volatile String lastSlotName;
    private static volatile boolean lastIrSelected;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(final RegistryFriendlyByteBuf buffer, final SeekerHudPayload payload) {
        buffer.writeUtf(payload.slotName == null ? "" : payload.slotName);
        buffer.writeBoolean(payload.irSelected);
    }

    private static SeekerHudPayload read(final RegistryFriendlyByteBuf buffer) {
        return new SeekerHudPayload(buffer.readUtf(), buffer.readBoolean());
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, STREAM_CODEC, SeekerHudPayload::handleClient);
    }

    public static void handleClient(final SeekerHudPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            long now = System.currentTimeMillis();
            String name = payload.slotName == null || payload.slotName.isEmpty() ? null : payload.slotName;
            lastSlotName = name;
            lastIrSelected = payload.irSelected;
            receivedAt = now;
            // A slot named or an infrared missile selected both name the slot.
            if (name != null || payload.irSelected) {
                nameReceivedAt = now;
            }
        });
    }

    public static boolean isFresh(long nowMillis) {
        return receivedAt != Long.MIN_VALUE && nowMillis - receivedAt <= FRESH_MILLIS;
    }

    public static boolean isNameFresh(long nowMillis) {
        return nameReceivedAt != Long.MIN_VALUE && nowMillis - nameReceivedAt <= FRESH_MILLIS;
    }

    /** The last ground slot name, or null when the last state named none. */
    public static String groundSlotName() {
        return lastSlotName;
    }

    public static boolean isAircraftIrSelected() {
        return lastIrSelected;
    }
}
