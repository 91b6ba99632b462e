/*
 * Carries a client's torpedo depth settings for one controller to the server. The controller is
 * identified by its block position and an optional UUID. handleServer stores the settings through
 * TorpedoSettingsStore for the sending player, then calls SonarSettings.sendStatus for the same
 * controller, so the status reply is built after the write. write and read keep the same field
 * order, with a presence flag in front of the optional UUID.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.TorpedoSettingsStore;
import com.cytalix.firecontrolcompat.sonar.SonarSettings;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Stores a controller's torpedo depth settings and sends the sonar status back. */
public record TorpedoSettingsPayload(
        BlockPos controllerPos,
        UUID controllerSubLevel,
        boolean holdDepth,
        double depth,
        double activation) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TorpedoSettingsPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "torpedo_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TorpedoSettingsPayload> STREAM_CODEC = StreamCodec.of(
            TorpedoSettingsPayload::write, TorpedoSettingsPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, TorpedoSettingsPayload payload) {
        buf.writeBlockPos(payload.controllerPos);
        // The flag lets a null controllerSubLevel go out and come back as null instead of as a
        // UUID.
        buf.writeBoolean(payload.controllerSubLevel != null);
        if (payload.controllerSubLevel != null) buf.writeUUID(payload.controllerSubLevel);
        buf.writeBoolean(payload.holdDepth);
        buf.writeDouble(payload.depth);
        buf.writeDouble(payload.activation);
    }

    /**
     * Reads in exactly the order write writes; reordering either side breaks decoding.
     */
    private static TorpedoSettingsPayload read(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        UUID subLevel = buf.readBoolean() ? buf.readUUID() : null;
        boolean holdDepth = buf.readBoolean();
        double depth = buf.readDouble();
        double activation = buf.readDouble();
        return new TorpedoSettingsPayload(pos, subLevel, holdDepth, depth, activation);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, STREAM_CODEC,
                (payload, ctx) -> handleServer(payload, ctx));
    }

    /**
     * Runs on the server thread and ignores non-server players. The values are passed on as
     * received, with no range checking in this handler. Storing happens before sendStatus, so the
     * status sent back reflects the new settings.
     */
    public static void handleServer(TorpedoSettingsPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            TorpedoSettingsStore.set(player, payload.controllerPos, payload.controllerSubLevel,
                    payload.holdDepth, payload.depth, payload.activation);
            SonarSettings.sendStatus(player, payload.controllerPos, payload.controllerSubLevel);
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
