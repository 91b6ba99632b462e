/*
 * Sends a chosen laser identification code for a computer from client to server. The server finds
 * the nearest stabilizer controller within six blocks of the given position and requires the
 * player's eye to be within the same reach of that controller. It then stores a positive code in
 * the controller's persistent data, or removes the entry otherwise. Finally it marks the block
 * entity changed and logs the code as read back.
 */
package com.cytalix.firecontrolcompat.network;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.SubLevelPositions;
import com.cytalix.firecontrolcompat.laser.LaserSpots;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 客户端选定识别码后发给服务端，写进计算机的持久化 {@code fclasercode}。 */
public record LaserCodePayload(BlockPos pos, UUID subLevel, int code) implements CustomPacketPayload {
    public static final Type<LaserCodePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "laser_code"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LaserCodePayload> STREAM_CODEC =
            StreamCodec.of(LaserCodePayload::write, LaserCodePayload::read);

    /**
     * Reach in blocks, used both to find the controller around the sent position and to check the
     * player's distance to it.
     */
    private static final double REACH = 6.0D;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The layout is the block position, then a presence flag, then the optional UUID, then the
     * code as a VarInt.
     */
    private static void write(final RegistryFriendlyByteBuf buffer, final LaserCodePayload payload) {
        buffer.writeBlockPos(payload.pos);
        buffer.writeBoolean(payload.subLevel != null);
        if (payload.subLevel != null) buffer.writeUUID(payload.subLevel);
        buffer.writeVarInt(payload.code);
    }

    private static LaserCodePayload read(final RegistryFriendlyByteBuf buffer) {
        final BlockPos pos = buffer.readBlockPos();
        final UUID subLevel = buffer.readBoolean() ? buffer.readUUID() : null;
        return new LaserCodePayload(pos, subLevel, buffer.readVarInt());
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, STREAM_CODEC, LaserCodePayload::handleServer);
    }

    public static void handleServer(final LaserCodePayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            final ServerLevel level = player.serverLevel();
            // The controller is the one nearest the centre of the sent position, not necessarily
            // the block at that position.
            final StabilizerControllerBlockEntity controller =
                    LaserSpots.nearestController(level, Vec3.atCenterOf(payload.pos), REACH);
            if (controller == null) return;
            // The player must stand within reach of the controller itself: its block centre, or,
            // on a sub-level, the world position of that centre.
            final Vec3 eye = player.getEyePosition();
            final Vec3 world = SubLevelPositions.worldCenter(level, controller.getBlockPos());
            // Passing either distance check is enough; when worldCenter gives null, only the
            // block-centre distance is checked.
            if (!(Vec3.atCenterOf(controller.getBlockPos()).distanceTo(eye) <= REACH
                    || world != null && world.distanceTo(eye) <= REACH)) return;
            // code <= 0 清除标签
            final CompoundTag tag = controller.getPersistentData();
            if (payload.code > 0) {
                tag.putInt("fclasercode", payload.code);
            } else {
                tag.remove("fclasercode");
            }
            // Marks the block entity dirty so the changed persistent data gets saved.
            controller.setChanged();
            // Logs the code as LaserSpots.codeFor reads it back, which confirms what was stored.
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] laser code of computer at {} written as {}",
                    controller.getBlockPos(), LaserSpots.codeFor(controller));
        });
    }
}
