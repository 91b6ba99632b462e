/*
 * Lets a client set or clear the manual strike point of a stabilizer controller. sendSet and
 * sendClear build the payload on the client. write and read carry the controller reference as NBT
 * plus an action code and three coordinates, and handleServer applies the change through
 * StrikePoints. The server acts only when the reference resolves in the player's current dimension
 * to a StabilizerControllerBlockEntity and the player holds a StrikeTerminalItem bound to that
 * same block entity. Unknown action codes and out-of-range coordinates are dropped without any
 * reply.
 */
package com.cytalix.firecontrolcompat.network;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.StrikePoints;
import com.cytalix.firecontrolcompat.StrikeTerminalItem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sets or clears a stabilizer controller's manual strike point (client -> server).
 */
public record StrikePointPayload(BindingRef controller, int action, double x, double y, double z)
        implements CustomPacketPayload {

    /**
     * These are sent as a VarInt. Any other value reaches the empty default branch and changes
     * nothing.
     */
    public static final int ACTION_SET = 0;
    public static final int ACTION_CLEAR = 1;

    public static final CustomPacketPayload.Type<StrikePointPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "strike_point"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StrikePointPayload> STREAM_CODEC = StreamCodec.of(
            StrikePointPayload::write, StrikePointPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, StrikePointPayload payload) {
        // A null controller is sent as an empty tag, and read turns an empty or missing tag back
        // into null.
        buf.writeNbt(payload.controller == null ? new CompoundTag() : payload.controller.save());
        buf.writeVarInt(payload.action);
        buf.writeDouble(payload.x);
        buf.writeDouble(payload.y);
        buf.writeDouble(payload.z);
    }

    private static StrikePointPayload read(RegistryFriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        // A null controller makes resolve return null, so such a payload is ignored by
        // handleServer.
        BindingRef controller = tag == null || tag.isEmpty() ? null : BindingRef.loadTag(tag);
        return new StrikePointPayload(controller, buf.readVarInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, STREAM_CODEC,
                (payload, ctx) -> handleServer(payload, ctx));
    }

    public static void handleServer(StrikePointPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) {
                return;
            }
            // Both checks use the server's own view: the reference has to resolve to a controller
            // block entity, and a held terminal has to point at that same object.
            if (!(resolve(player, payload.controller) instanceof StabilizerControllerBlockEntity controller)
                    || !holdsTerminalFor(player, controller)) {
                return;
            }
            switch (payload.action) {
                case ACTION_SET -> {
                    // The bound check is negated rather than flipped so that NaN is also rejected,
                    // because every comparison with NaN is false. For example, abs(NaN) <
                    // MAX_LEVEL_SIZE is false, so the handler returns.
                    if (!(Math.abs(payload.x) < Level.MAX_LEVEL_SIZE && Math.abs(payload.y) < Level.MAX_LEVEL_SIZE
                            && Math.abs(payload.z) < Level.MAX_LEVEL_SIZE)) {
                        return;
                    }
                    StrikePoints.set(controller, new Vec3(payload.x, payload.y, payload.z));
                    // The coordinates are cast to int for the log only, so 10.5 is logged as 10;
                    // the stored point keeps the full doubles.
                    FireControlCompat.LOGGER.info(
                            "[firecontrolcompat] strike point set controller={} at={},{},{}",
                            controller.getBlockPos(), (int) payload.x, (int) payload.y, (int) payload.z);
                }
                // Clearing ignores the coordinates, so the zeros sent by sendClear have no effect.
                case ACTION_CLEAR -> {
                    StrikePoints.clear(controller);
                    FireControlCompat.LOGGER.info(
                            "[firecontrolcompat] strike point cleared controller={}", controller.getBlockPos());
                }
                default -> {
                }
            }
        });
    }

    /**
     * Returns null for a null reference or for one that points into another dimension, so neither
     * resolves against the wrong level.
     */
    private static BlockEntity resolve(ServerPlayer player, BindingRef ref) {
        if (ref == null) {
            return null;
        }
        ServerLevel level = player.serverLevel();
        if (!ref.isInDimension(level)) {
            return null;
        }
        return ref.resolve(level);
    }

    /** Only a player holding a strike terminal bound to this computer sets or clears its point. */
    private static boolean holdsTerminalFor(ServerPlayer player, BlockEntity controller) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            // Uses identity comparison, so the terminal's own reference must resolve to the very
            // same block entity instance that the payload resolved to.
            if (held.getItem() instanceof StrikeTerminalItem && resolve(player, StrikeTerminalItem.controller(held)) == controller) {
                return true;
            }
        }
        return false;
    }

    /** Send a manual strike point at the top-centre of the given block. */
    public static void sendSet(BindingRef controller, BlockPos aim) {
        // Adds 0.5 on X and Z and keeps the block's Y. For example, aim (10, 64, -3) is sent as
        // (10.5, 64.0, -2.5).
        PacketDistributor.sendToServer(new StrikePointPayload(controller, ACTION_SET,
                aim.getX() + 0.5, aim.getY(), aim.getZ() + 0.5));
    }

    /** Send a strike point clear. */
    public static void sendClear(BindingRef controller) {
        // The server ignores coordinates for a clear, so zeros are sent.
        PacketDistributor.sendToServer(new StrikePointPayload(controller, ACTION_CLEAR, 0.0, 0.0, 0.0));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
