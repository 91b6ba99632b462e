/*
 * Carries a client's edit of one sonar's settings to the server: the controller that owns it, the
 * sonar's position as a raw long with its optional sub-level, the sector range and angles, the
 * active flag, HUD placement and scale, and a name of up to 32 characters. Unlike the session
 * payload, every number stays a double on the wire. On the server the handler checks for a server
 * player and passes every field unchanged to SonarSettings.apply on the main thread.
 */
package com.cytalix.firecontrolcompat.network;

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

public record SonarSettingsPayload(
        BlockPos controllerPos,
        UUID controllerSubLevel,
        long sonarPos,
        UUID sonarSubLevel,
        double range,
        double halfAngle,
        double elevationUp,
        double elevationDown,
        boolean active,
        double hudX,
        double hudY,
        double hudScale,
        String name
) implements CustomPacketPayload {
    public static final Type<SonarSettingsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "sonar_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SonarSettingsPayload> STREAM_CODEC =
            StreamCodec.of(SonarSettingsPayload::write, SonarSettingsPayload::read);

    /**
     * Write and read must list the fields in the same order, since the buffer carries no field
     * names.
     */
    private static void write(RegistryFriendlyByteBuf buf, SonarSettingsPayload payload) {
        buf.writeBlockPos(payload.controllerPos);
        // Each nullable sub-level UUID is preceded by a presence flag and is only written when the
        // flag is true.
        buf.writeBoolean(payload.controllerSubLevel != null);
        if (payload.controllerSubLevel != null) {
            buf.writeUUID(payload.controllerSubLevel);
        }
        buf.writeLong(payload.sonarPos);
        buf.writeBoolean(payload.sonarSubLevel != null);
        if (payload.sonarSubLevel != null) {
            buf.writeUUID(payload.sonarSubLevel);
        }
        buf.writeDouble(payload.range);
        buf.writeDouble(payload.halfAngle);
        buf.writeDouble(payload.elevationUp);
        buf.writeDouble(payload.elevationDown);
        buf.writeBoolean(payload.active);
        buf.writeDouble(payload.hudX);
        buf.writeDouble(payload.hudY);
        buf.writeDouble(payload.hudScale);
        // A null name is sent as "", so the server never receives a null name.
        buf.writeUtf(payload.name == null ? "" : payload.name, 32);
    }

    private static SonarSettingsPayload read(RegistryFriendlyByteBuf buf) {
        BlockPos controllerPos = buf.readBlockPos();
        UUID controllerSubLevel = buf.readBoolean() ? buf.readUUID() : null;
        long sonarPos = buf.readLong();
        UUID sonarSubLevel = buf.readBoolean() ? buf.readUUID() : null;
        // Java evaluates constructor arguments left to right, so these reads consume the buffer in
        // record order. Moving one argument would shift every value after it.
        return new SonarSettingsPayload(
                controllerPos,
                controllerSubLevel,
                sonarPos,
                sonarSubLevel,
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readBoolean(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readUtf(32)
        );
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Accepted only in the client-to-server direction, under protocol version "1".
        event.registrar("1").playToServer(TYPE, STREAM_CODEC, (payload, context) -> handleServer(payload, context));
    }

    public static void handleServer(SonarSettingsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Packets without a server player are dropped before any settings are applied.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // All range, validation and permission handling is left to SonarSettings.apply; this
            // handler only forwards the values.
            SonarSettings.apply(
                    player,
                    payload.controllerPos,
                    payload.controllerSubLevel,
                    payload.sonarPos,
                    payload.sonarSubLevel,
                    payload.range,
                    payload.halfAngle,
                    payload.elevationUp,
                    payload.elevationDown,
                    payload.active,
                    payload.hudX,
                    payload.hudY,
                    payload.hudScale,
                    payload.name
            );
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
