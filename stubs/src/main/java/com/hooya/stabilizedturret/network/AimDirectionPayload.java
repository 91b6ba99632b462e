// Stand-in for the fire-control mod's aim-direction payload (a gunner's aim sent to the server; a mixin target): the
// controller's position and the aim direction.
package com.hooya.stabilizedturret.network;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AimDirectionPayload(BlockPos pos, Vec3 direction) implements CustomPacketPayload {
    public static final Type<AimDirectionPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "aim_direction"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AimDirectionPayload> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> {
            buf.writeBlockPos(p.pos());
            buf.writeDouble(p.direction().x);
            buf.writeDouble(p.direction().y);
            buf.writeDouble(p.direction().z);
        },
        buf -> new AimDirectionPayload(buf.readBlockPos(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())));

    /** On the server: the controller at pos aims along the direction (the stand-in turret turns at once). */
    public static void handle(AimDirectionPayload msg, IPayloadContext ctx) {
        if (ctx.player().level() instanceof ServerLevel level) {
            StabilizerControllerBlockEntity controller = ControllerTracker.findLoaded(level, msg.pos());
            if (controller != null) controller.setMeasuredAim(controller.getRadarOrigin(), msg.direction());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
