/*
 * Client-to-server request to set a radar's name at a block position, optionally inside a
 * sub-level identified by UUID. The server handler stores the name through RadarNameStore for the
 * sending player, then replies with the status for the same position. Both steps run on the server
 * thread.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.RadarNameStore;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RadarNamePayload(BlockPos pos, UUID subLevel, String name)
        implements CustomPacketPayload {
    public static final Type<RadarNamePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("firecontrolcompat",
                    "radar_name"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RadarNamePayload> STREAM_CODEC =
            StreamCodec.of(
                    RadarNamePayload::write,
                    RadarNamePayload::read);

    private static void write(RegistryFriendlyByteBuf buf, RadarNamePayload payload) {
        buf.writeBlockPos(payload.pos);
        // A presence flag comes before the UUID, so a null subLevel costs only one boolean. read
        // follows the same order, and changing one side without the other misaligns every later
        // field.
        buf.writeBoolean(payload.subLevel != null);
        if (payload.subLevel != null) {
            buf.writeUUID(payload.subLevel);
        }
        // A null name is sent as an empty string. Names longer than 32 characters make writeUtf
        // throw rather than truncate, and read applies the same 32 limit.
        buf.writeUtf(payload.name == null ? "" : payload.name, 32);
    }

    private static RadarNamePayload read(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        UUID subLevel = buf.readBoolean() ? buf.readUUID() : null;
        String name = buf.readUtf(32);
        return new RadarNamePayload(pos, subLevel, name);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, STREAM_CODEC, RadarNamePayload::handleServer);
    }

    public static void handleServer(RadarNamePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The store and status calls need a ServerPlayer and its server level, so any other
            // sender is ignored.
            if (context.player() instanceof ServerPlayer player) {
                RadarNameStore.setName(player, payload.pos, payload.subLevel, payload.name);
                // Called after setName, so the reply is built once the store has been updated for
                // this position.
                RadarNameStore.sendStatus(player, player.serverLevel(), payload.pos, payload.subLevel);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
