/*
 * Server-to-client list of threat labels, each pairing a UUID with a name of at most 32
 * characters. On the wire it is a VarInt count followed by that many UUID and name pairs. The
 * client handler turns the list into a UUID-to-name map, drops empty names, and hands the map to
 * RadarNameState on the main thread.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.RadarNameState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RadarThreatLabelPayload(List<Entry> entries)
        implements CustomPacketPayload {
    public static final Type<RadarThreatLabelPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("firecontrolcompat",
                    "radar_threat_labels"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RadarThreatLabelPayload> STREAM_CODEC =
            StreamCodec.of(
                    RadarThreatLabelPayload::write,
                    RadarThreatLabelPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, RadarThreatLabelPayload payload) {
        // A null entries list is written as a count of zero, and that decodes to an empty list.
        List<Entry> entries = payload.entries == null ? List.of() : payload.entries;
        buf.writeVarInt(entries.size());
        for (Entry entry : entries) {
            buf.writeUUID(entry.id());
            buf.writeUtf(entry.name() == null ? "" : entry.name(), 32);
        }
    }

    private static RadarThreatLabelPayload read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Math.max keeps a negative count from reaching ArrayList's constructor, which would
        // throw. With a negative count the loop also runs zero times, giving an empty list.
        List<Entry> entries = new ArrayList<>(Math.max(0, count));
        for (int i = 0; i < count; i++) {
            UUID id = buf.readUUID();
            String name = buf.readUtf(32);
            entries.add(new Entry(id, name));
        }
        // List.copyOf makes the decoded list unmodifiable.
        return new RadarThreatLabelPayload(List.copyOf(entries));
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, STREAM_CODEC, RadarThreatLabelPayload::handleClient);
    }

    public static void handleClient(RadarThreatLabelPayload payload, IPayloadContext context) {
        // The map is fully built before enqueueWork, so the deferred task only receives the
        // finished map. Null or empty names are skipped, and a duplicate UUID keeps the later
        // name: entries (A,"x") then (A,"y") give A→"y".
        Map<UUID, String> names = new HashMap<>();
        if (payload.entries != null) {
            for (Entry entry : payload.entries) {
                if (entry.name() == null || entry.name().isEmpty()) {
                    continue;
                }
                names.put(entry.id(), entry.name());
            }
        }
        context.enqueueWork(() -> RadarNameState.applyThreatNames(names));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * One label, pairing a threat's UUID with its display name.
     */
    public record Entry(UUID id, String name) {
    }
}
