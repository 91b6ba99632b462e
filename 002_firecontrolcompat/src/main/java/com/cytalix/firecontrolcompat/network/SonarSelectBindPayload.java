/*
 * Carries a client's request to bind an input to a sonar controller, identified by block position
 * plus an optional sub-level UUID, or simply to refresh that controller's status. The stream codec
 * sends the position, a presence flag with the UUID, the slot as a varint and a key of at most 64
 * characters. On the server the handler picks the store call from the slot number and then always
 * sends the controller status back to the player.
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

public record SonarSelectBindPayload(BlockPos controllerPos, UUID controllerSubLevel, int slot, String key)
        implements CustomPacketPayload {
    /**
     * Slots 0 and 1 choose the first or second wireless input, 2 and 3 choose a remote key of
     * normal or advanced type, and 4 matches no case below, so it only triggers the status resend.
     */
    public static final int SLOT_WIRELESS_FIRST = 0;
    public static final int SLOT_WIRELESS_SECOND = 1;
    public static final int SLOT_REMOTE_NORMAL = 2;
    public static final int SLOT_REMOTE_ADVANCED = 3;
    public static final int SLOT_REFRESH = 4;
    public static final Type<SonarSelectBindPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "sonar_select_bind"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SonarSelectBindPayload> STREAM_CODEC =
            StreamCodec.of(SonarSelectBindPayload::write, SonarSelectBindPayload::read);

    /**
     * Field order here must match read exactly, because neither side sends field tags.
     */
    private static void write(RegistryFriendlyByteBuf buf, SonarSelectBindPayload payload) {
        buf.writeBlockPos(payload.controllerPos);
        // The presence flag lets a null sub-level travel: the UUID bytes follow only when the flag
        // is true.
        buf.writeBoolean(payload.controllerSubLevel != null);
        if (payload.controllerSubLevel != null) {
            buf.writeUUID(payload.controllerSubLevel);
        }
        buf.writeVarInt(payload.slot);
        // A null key is written as an empty string, so after decoding the server sees "" rather
        // than null.
        buf.writeUtf(payload.key == null ? "" : payload.key, 64);
    }

    private static SonarSelectBindPayload read(RegistryFriendlyByteBuf buf) {
        BlockPos controllerPos = buf.readBlockPos();
        UUID controllerSubLevel = buf.readBoolean() ? buf.readUUID() : null;
        return new SonarSelectBindPayload(controllerPos, controllerSubLevel, buf.readVarInt(), buf.readUtf(64));
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered with protocol version "1" and only for the client-to-server direction.
        event.registrar("1").playToServer(TYPE, STREAM_CODEC, (payload, context) -> handleServer(payload, context));
    }

    public static void handleServer(SonarSelectBindPayload payload, IPayloadContext context) {
        // enqueueWork moves the handling onto the main server thread, where player and world state
        // may be touched.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            switch (payload.slot) {
                // Both wireless slots pass the player's current main-hand item; the boolean alone
                // tells the first slot from the second.
                case SLOT_WIRELESS_FIRST -> SonarSelectInputStore.setWireless(
                        player,
                        payload.controllerPos,
                        payload.controllerSubLevel,
                        true,
                        player.getMainHandItem()
                );
                case SLOT_WIRELESS_SECOND -> SonarSelectInputStore.setWireless(
                        player,
                        payload.controllerPos,
                        payload.controllerSubLevel,
                        false,
                        player.getMainHandItem()
                );
                case SLOT_REMOTE_NORMAL -> SonarSelectInputStore.setRemoteKey(
                        player,
                        payload.controllerPos,
                        payload.controllerSubLevel,
                        RemoteControllerCompat.Type.NORMAL,
                        payload.key
                );
                case SLOT_REMOTE_ADVANCED -> SonarSelectInputStore.setRemoteKey(
                        player,
                        payload.controllerPos,
                        payload.controllerSubLevel,
                        RemoteControllerCompat.Type.ADVANCED,
                        payload.key
                );
                // Covers SLOT_REFRESH and any unknown slot number alike: nothing is stored.
                default -> {
                }
            }
            // Runs after every branch, so the client is refreshed whether or not a binding
            // changed.
            SonarSettings.sendStatus(player, payload.controllerPos, payload.controllerSubLevel);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
