/*
 * Server-to-client packet that mirrors ControllerLeadPayload field for field and uses the same
 * wire layout. The client handler turns the kind string back into a LeadCannonKind and stores the
 * result in the client-side lead state for that controller and sub-level.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.ControllerLeadClientState;
import com.cytalix.firecontrolcompat.LeadCannonKind;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// 服务端 → 客户端：同步该控制器的领炮状态。
public record ControllerLeadSyncPayload(BlockPos pos, UUID subLevel, String kind, int charge) implements CustomPacketPayload {
    public static final Type<ControllerLeadSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "controller_lead_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ControllerLeadSyncPayload> STREAM_CODEC = StreamCodec.of(
            ControllerLeadSyncPayload::write,
            ControllerLeadSyncPayload::read);

    /**
     * Same layout as ControllerLeadPayload: position, then the presence flag and optional UUID,
     * then the kind string of at most 32 characters, then the VarInt charge.
     */
    private static void write(final RegistryFriendlyByteBuf buf, final ControllerLeadSyncPayload p) {
        buf.writeBlockPos(p.pos());
        buf.writeBoolean(p.subLevel() != null);
        if (p.subLevel() != null)
            buf.writeUUID(p.subLevel());
        // A null kind is sent as "", which the client handler maps back to a null kind.
        buf.writeUtf(p.kind() == null ? "" : p.kind(), 32);
        buf.writeVarInt(p.charge());
    }

    private static ControllerLeadSyncPayload read(final RegistryFriendlyByteBuf buf) {
        final BlockPos pos = buf.readBlockPos();
        final UUID sub = buf.readBoolean() ? buf.readUUID() : null;
        final String kind = buf.readUtf(32);
        final int charge = buf.readVarInt();
        return new ControllerLeadSyncPayload(pos, sub, kind, charge);
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        // Registered only in the server-to-client direction, under protocol version "1".
        event.registrar("1").playToClient(TYPE, STREAM_CODEC, ControllerLeadSyncPayload::handleClient);
    }

    public static void handleClient(final ControllerLeadSyncPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // The kind stays null for an empty string, for example when the server had no kind to
            // send.
            LeadCannonKind k = null;
            // An unrecognised name makes valueOf throw IllegalArgumentException, which is caught,
            // so the state is still applied with a null kind instead of the handler failing.
            try {
                if (payload.kind() != null && !payload.kind().isEmpty())
                    k = LeadCannonKind.valueOf(payload.kind());
            } catch (IllegalArgumentException ignored) {
            }
            // Both the sub-level and the kind may be null here.
            ControllerLeadClientState.apply(payload.pos(), payload.subLevel(), k, payload.charge());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
