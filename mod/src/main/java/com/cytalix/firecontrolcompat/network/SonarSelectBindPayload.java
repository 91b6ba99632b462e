/*
 * Carries a client's request to bind a sonar-selection input for one controller, and applies it on
 * the server. The controller is identified by its block position plus an optional sub-level UUID.
 * slot chooses what is bound, and key carries a remote-controller key string. write and read
 * encode these four fields in one fixed order. register links the codec to handleServer for
 * client-to-server play traffic. handleServer runs on the server's main thread, routes by slot to
 * SonarSelectInputStore, then sends status back through SonarSettings.sendStatus.
 */
package com.cytalix.firecontrolcompat.network;

import com.hooya.stabilizedturret.content.controller.RemoteControllerCompat;
import com.cytalix.firecontrolcompat.sonar.SonarSelectInputStore;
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
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record SonarSelectBindPayload(
        BlockPos controllerPos,
        UUID controllerSubLevel,
        int slot,
        String key) implements CustomPacketPayload {

    /**
     * Codes 0 and 1 bind the player's main-hand item as the first or second wireless input. Codes
     * 2 to 4 bind key for one remote-controller type.
     */
    public static final int SLOT_WIRELESS_FIRST = 0;
    public static final int SLOT_WIRELESS_SECOND = 1;
    public static final int SLOT_REMOTE_NORMAL = 2;
    public static final int SLOT_REMOTE_ADVANCED = 3;
    public static final int SLOT_REMOTE_WIRELESS = 4;
    /**
     * No case in handleServer matches 5, so it falls to default and only triggers the status
     * resend.
     */
    public static final int SLOT_REFRESH = 5;

    public static final Type<SonarSelectBindPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "sonar_select_bind"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SonarSelectBindPayload> STREAM_CODEC =
            StreamCodec.of(SonarSelectBindPayload::write, SonarSelectBindPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buf, SonarSelectBindPayload payload) {
        buf.writeBlockPos(payload.controllerPos);
        // The presence flag before the UUID lets a null sub-level survive the round trip. read
        // mirrors this, so the field order here and in read must stay in step.
        buf.writeBoolean(payload.controllerSubLevel != null);
        if (payload.controllerSubLevel != null) {
            buf.writeUUID(payload.controllerSubLevel);
        }
        buf.writeVarInt(payload.slot);
        // A null key is sent as the empty string, so the server never decodes null. A key longer
        // than 64 characters makes encoding fail, and read enforces the same limit.
        buf.writeUtf(payload.key == null ? "" : payload.key, 64);
    }

    private static SonarSelectBindPayload read(RegistryFriendlyByteBuf buf) {
        BlockPos controllerPos = buf.readBlockPos();
        UUID subLevel = buf.readBoolean() ? buf.readUUID() : null;
        return new SonarSelectBindPayload(controllerPos, subLevel, buf.readVarInt(), buf.readUtf(64));
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(TYPE, STREAM_CODEC, SonarSelectBindPayload::handleServer);
    }

    public static void handleServer(SonarSelectBindPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Anything other than a ServerPlayer drops the request without a status reply.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            switch (payload.slot) {
                case SLOT_WIRELESS_FIRST ->
                        SonarSelectInputStore.setWireless(
                                player, payload.controllerPos, payload.controllerSubLevel, true, player.getMainHandItem());
                case SLOT_WIRELESS_SECOND ->
                        SonarSelectInputStore.setWireless(
                                player, payload.controllerPos, payload.controllerSubLevel, false, player.getMainHandItem());
                case SLOT_REMOTE_NORMAL ->
                        SonarSelectInputStore.setRemoteKey(
                                player, payload.controllerPos, payload.controllerSubLevel,
                                RemoteControllerCompat.Type.NORMAL, payload.key);
                case SLOT_REMOTE_ADVANCED ->
                        SonarSelectInputStore.setRemoteKey(
                                player, payload.controllerPos, payload.controllerSubLevel,
                                RemoteControllerCompat.Type.ADVANCED, payload.key);
                case SLOT_REMOTE_WIRELESS ->
                        SonarSelectInputStore.setRemoteKey(
                                player, payload.controllerPos, payload.controllerSubLevel,
                                RemoteControllerCompat.Type.WIRELESS, payload.key);
                default -> {
                }
            }
            // This runs for every slot value, unknown ones included, so the client always receives
            // fresh status after a bind or a refresh.
            SonarSettings.sendStatus(player, payload.controllerPos, payload.controllerSubLevel);
        });
    }
}
