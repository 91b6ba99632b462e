/*
 * Tells one client whether its spyglass mark is active and, if so, which structure and point it
 * sits on. send builds the payload on the server and PacketDistributor delivers it to that player.
 * write and read encode it, and handleClient logs it and applies it to SpyglassMarkState on the
 * client main thread. The mark handler in this package sends it when a mark is placed, and when a
 * mark is cleared it sends it with active false and null structure and point.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.SpyglassMarkState;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sends the player's current spyglass mark to their client. */
public record SpyglassMarkClientPayload(boolean active, UUID structureId, Vec3 point)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SpyglassMarkClientPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "spyglass_mark_client"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpyglassMarkClientPayload> STREAM_CODEC = StreamCodec.of(
            SpyglassMarkClientPayload::write, SpyglassMarkClientPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, SpyglassMarkClientPayload payload) {
        buf.writeBoolean(payload.active);
        // A flag comes before the optional UUID, so a null structureId is decoded as null.
        buf.writeBoolean(payload.structureId != null);
        if (payload.structureId != null) buf.writeUUID(payload.structureId);
        // A null point is sent as three zeros. Because read always builds a Vec3, the client
        // receives (0, 0, 0) rather than null, for example when a mark is cleared.
        Vec3 point = payload.point;
        buf.writeDouble(point == null ? 0.0 : point.x);
        buf.writeDouble(point == null ? 0.0 : point.y);
        buf.writeDouble(point == null ? 0.0 : point.z);
    }

    private static SpyglassMarkClientPayload read(RegistryFriendlyByteBuf buf) {
        boolean active = buf.readBoolean();
        UUID structureId = buf.readBoolean() ? buf.readUUID() : null;
        Vec3 point = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        return new SpyglassMarkClientPayload(active, structureId, point);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, STREAM_CODEC,
                (payload, ctx) -> handleClient(payload, ctx));
    }

    /**
     * Only the given player receives the payload. Nulls are allowed for structureId and point.
     */
    public static void send(ServerPlayer player, boolean active, UUID structureId, Vec3 point) {
        PacketDistributor.sendToPlayer(player, new SpyglassMarkClientPayload(active, structureId, point));
    }

    /**
     * The log line and the state update both run on the client main thread after the packet is
     * decoded.
     */
    public static void handleClient(SpyglassMarkClientPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            FireControlCompat.LOGGER.info("[firecontrolcompat] spyglass mark client active={} structure={} point={}",
                    payload.active, payload.structureId, payload.point);
            SpyglassMarkState.apply(payload.active, payload.structureId, payload.point);
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
