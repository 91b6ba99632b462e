/*
 * Client-to-server packet that carries a controller position, an optional sub-level UUID, a lead
 * kind name and a charge value. The codec writes these fields in a fixed order, puts a presence
 * flag before the UUID, and sends a null kind as an empty string capped at 32 characters. On the
 * server the handler applies the requested lead state for the sending player and then replies with
 * the controller's current status.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.ControllerLeadState;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// 客户端 → 服务端：设置该控制器上的领炮状态，并回发当前状态。
public record ControllerLeadPayload(BlockPos pos, UUID subLevel, String kind, int charge) implements CustomPacketPayload {
    public static final Type<ControllerLeadPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "controller_lead"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ControllerLeadPayload> STREAM_CODEC = StreamCodec.of(
            ControllerLeadPayload::write,
            ControllerLeadPayload::read);

    private static void write(final RegistryFriendlyByteBuf buf, final ControllerLeadPayload p) {
        buf.writeBlockPos(p.pos());
        // The flag lets a null sub-level round-trip, because the reader reads a UUID only when the
        // flag is true.
        buf.writeBoolean(p.subLevel() != null);
        if (p.subLevel() != null)
            buf.writeUUID(p.subLevel());
        // A null kind arrives as an empty string, never as null, and strings longer than 32
        // characters are rejected by the buffer.
        buf.writeUtf(p.kind() == null ? "" : p.kind(), 32);
        // A VarInt keeps small non-negative charges to one or two bytes, while negative values
        // take five.
        buf.writeVarInt(p.charge());
    }

    private static ControllerLeadPayload read(final RegistryFriendlyByteBuf buf) {
        // Fields must be read in exactly the order write emits them.
        final BlockPos pos = buf.readBlockPos();
        final UUID sub = buf.readBoolean() ? buf.readUUID() : null;
        final String kind = buf.readUtf(32);
        final int charge = buf.readVarInt();
        return new ControllerLeadPayload(pos, sub, kind, charge);
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        // Registered only in the client-to-server direction, under protocol version "1".
        event.registrar("1").playToServer(TYPE, STREAM_CODEC, ControllerLeadPayload::handleServer);
    }

    public static void handleServer(final ControllerLeadPayload payload, final IPayloadContext context) {
        // The work is queued onto the main game thread rather than run on the network thread.
        context.enqueueWork(() -> {
            // Packets whose sender is not a server player are dropped.
            if (!(context.player() instanceof ServerPlayer player))
                return;
            if (payload.pos() == null)
                return;
            // The state is applied before the status is sent, so the reply reflects the change
            // that was just requested.
            ControllerLeadState.applyFor(player, payload.pos(), payload.subLevel(), payload.kind(), payload.charge());
            ControllerLeadState.sendStatus(player, payload.pos(), payload.subLevel());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
