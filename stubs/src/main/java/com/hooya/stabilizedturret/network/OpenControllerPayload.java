// Stand-in for the fire-control mod's payload that opens a controller's screen: sent by the server to the player who
// uses the controller, it names the controller's position and the sub-level that carries it (null on the ground).
package com.hooya.stabilizedturret.network;

import com.hooya.stabilizedturret.client.StabilizerControllerScreen;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenControllerPayload(BlockPos pos, UUID controllerSubLevelId) implements CustomPacketPayload {
    public static final Type<OpenControllerPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "open_controller"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenControllerPayload> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> {
            buf.writeBlockPos(p.pos());
            buf.writeBoolean(p.controllerSubLevelId() != null);
            if (p.controllerSubLevelId() != null) buf.writeUUID(p.controllerSubLevelId());
        },
        buf -> new OpenControllerPayload(buf.readBlockPos(), buf.readBoolean() ? buf.readUUID() : null));

    /** On the client: opens the controller's screen. */
    public static void handleClient(OpenControllerPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new StabilizerControllerScreen(payload)));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
