// Stand-in for Vestalihy's MalyutkaSteerPacket: the client's steering keys, sent to the server. Vestalihy registers it
// when the class loads; the server keeps the steering each player sent.
package com.vestalihy.network;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record MalyutkaSteerPacket(boolean left, boolean right, boolean forward, boolean back) implements CustomPacketPayload {
    public static final Type<MalyutkaSteerPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("vestalihy", "malyutka_steer"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MalyutkaSteerPacket> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> buf.writeBoolean(p.left).writeBoolean(p.right).writeBoolean(p.forward).writeBoolean(p.back),
        buf -> new MalyutkaSteerPacket(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));

    private static final Map<UUID, List<MalyutkaSteerPacket>> RECEIVED = new ConcurrentHashMap<>();

    static {
        new PayloadRegistrar("1").playToServer(TYPE, STREAM_CODEC, MalyutkaSteerPacket::handle);
    }

    @Override
    public Type<MalyutkaSteerPacket> type() {
        return TYPE;
    }

    private static void handle(MalyutkaSteerPacket packet, IPayloadContext context) {
        RECEIVED.computeIfAbsent(context.player().getUUID(), id -> new CopyOnWriteArrayList<>()).add(packet);
    }

    /** The steering the player sent, oldest first. */
    public static List<MalyutkaSteerPacket> receivedFrom(Player player) {
        return RECEIVED.getOrDefault(player.getUUID(), List.of());
    }
}
