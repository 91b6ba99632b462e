/*
 * Carries a player's choice of vertical or non-vertical beam launch for a block, optionally inside
 * a sub-level, from client to server. The server stores the choice against that player and sends
 * the resulting status back.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.BeamLaunchModeStore;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BeamLaunchModePayload(BlockPos pos, UUID subLevel, boolean vertical)
        implements CustomPacketPayload {
    public static final Type<BeamLaunchModePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "beam_launch_mode"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BeamLaunchModePayload> STREAM_CODEC =
            StreamCodec.of(BeamLaunchModePayload::write, BeamLaunchModePayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * A boolean flag comes before the UUID, so a null sub-level costs one byte and is read back as
     * null.
     */
    private static void write(final RegistryFriendlyByteBuf buffer, final BeamLaunchModePayload payload) {
        buffer.writeBlockPos(payload.pos);
        buffer.writeBoolean(payload.subLevel != null);
        if (payload.subLevel != null) buffer.writeUUID(payload.subLevel);
        buffer.writeBoolean(payload.vertical);
    }

    /**
     * Fields are read in exactly the order write emits them, and the last boolean is the vertical
     * flag.
     */
    private static BeamLaunchModePayload read(final RegistryFriendlyByteBuf buffer) {
        final BlockPos pos = buffer.readBlockPos();
        final UUID subLevel = buffer.readBoolean() ? buffer.readUUID() : null;
        return new BeamLaunchModePayload(pos, subLevel, buffer.readBoolean());
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, STREAM_CODEC, BeamLaunchModePayload::handleServer);
    }

    /**
     * The work is queued onto the main thread and ignores anything but a server player. The mode
     * is stored before the status is sent, so the reply reflects the new value.
     */
    public static void handleServer(final BeamLaunchModePayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            BeamLaunchModeStore.setMode(player, payload.pos, payload.subLevel, payload.vertical);
            BeamLaunchModeStore.sendStatus(player, player.serverLevel(), payload.pos, payload.subLevel);
        });
    }
}
