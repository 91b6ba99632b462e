/*
 * Handles a spyglass mark request from the client. The empty payload only signals the request, and
 * the server picks the target itself from the sender's eye position and look direction.
 * handleServer finds a held spyglass, ray-casts up to 4096 blocks with SpyglassMarkRay, and
 * discards a hit that blocks stand in front of. It then either clears the player's last mark or
 * stores a new one for the maids linked to that spyglass. Each outcome is reported in the action
 * bar, and a clear or a new mark is also sent to the client through SpyglassMarkClientPayload.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.SpyglassLink;
import com.cytalix.firecontrolcompat.SpyglassMarkRay;
import com.cytalix.firecontrolcompat.SpyglassMarkStore;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Spyglass target marks: use the linked spyglass to set or clear the maids'
 * target. The payload carries no aim; the server casts from the player.
 */
public record SpyglassMarkPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SpyglassMarkPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "spyglass_mark"));

    /**
     * A unit codec writes no bytes and decodes to this one shared instance, since the record has
     * no fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpyglassMarkPayload> STREAM_CODEC =
            StreamCodec.unit(new SpyglassMarkPayload());

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, STREAM_CODEC,
                (payload, ctx) -> handleServer(payload, ctx));
    }

    /**
     * The no-hit branch runs before the linked-maid check. So a request with nothing under the
     * crosshair can still clear the last mark even when the spyglass has no linked maids.
     */
    public static void handleServer(SpyglassMarkPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Only a server-side player can place a mark; any other context is ignored.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            ServerLevel level = player.serverLevel();

            ItemStack scope = heldSpyglass(player);
            if (scope == null) {
                FireControlCompat.LOGGER.info("[firecontrolcompat] spyglass mark: no scope in hand player={}",
                        player.getName().getString());
                return;
            }

            // Cast from the executing player's eyes.
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getLookAngle();
            SpyglassMarkRay.Result result =
                    SpyglassMarkRay.find(level, eye, look, player.position(), 4096.0D);
            SpyglassMarkRay.Hit hit = result.hit();
            // Drop a hit hidden behind world blocks.
            boolean wallBlocked = false;
            // A hit that the blocked check reports behind world blocks is treated as no hit, so it
            // falls into the clear path below.
            if (hit != null && SpyglassMarkRay.blocked(level, eye, look, hit)) {
                wallBlocked = true;
                hit = null;
            }
            // A raw List: this handler only uses its size and emptiness and passes it on to
            // SpyglassMarkStore.mark.
            List snapshots = SpyglassLink.linkedMaids(scope);

            // Diagnostic counters from the ray result. Reach is cast to int, which truncates it.
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] spyglass pick hulls={} candidates={} blockHits={} ownSkipped={} noContainer={} "
                            + "reach={} blocked={} hit={}",
                    result.hulls(), result.candidates(), result.blockHits(), result.ownSkipped(),
                    result.noContainer(), (int) result.reach(), wallBlocked,
                    hit == null ? "none" : hit.structureId());
            FireControlCompat.LOGGER.info("[firecontrolcompat] spyglass mark player={} maids={} hit={}",
                    player.getName().getString(), snapshots.size(),
                    hit == null ? "none" : hit.structureId());

            if (hit == null) {
                boolean removed = SpyglassMarkStore.clearLast(level, player);
                // The client is always told the mark is inactive, even when clearLast removed
                // nothing. Only the action-bar text depends on removed.
                SpyglassMarkClientPayload.send(player, false, null, null);
                player.displayClientMessage(Component.literal(removed
                        ? "已解除指定目标"
                        : "准星前方没有可以指定的结构"), true);
                return;
            }
            // When a structure is hit but no maids are linked, nothing is stored and no client
            // update is sent; only a message is shown.
            if (snapshots.isEmpty()) {
                player.displayClientMessage(Component.literal("这架望远镜还没有指向任何火控员：先右键一名火控员连接"), true);
                return;
            }

            // The store is updated before the client is told. The distance in the message is
            // rounded to the nearest block, for example 123.6 becomes 124.
            SpyglassMarkStore.mark(level, player, hit.structureId(), snapshots);
            SpyglassMarkClientPayload.send(player, true, hit.structureId(), hit.point());
            player.displayClientMessage(Component.literal("已把目标指派给 " + snapshots.size()
                    + " 名火控员，距离 "
                    + Math.round(player.getEyePosition().distanceTo(hit.point())) + " 格"), true);
        });
    }

    /** The spyglass in either hand, preferring the one actively being used. */
    private static ItemStack heldSpyglass(ServerPlayer player) {
        // getUseItem is checked first, so a spyglass actively in use wins when both hands hold
        // one. Otherwise the hands are tried in InteractionHand order, main hand first, and null
        // means neither hand holds a spyglass.
        ItemStack using = player.getUseItem();
        if (SpyglassLink.isSpyglass(using)) return using;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (SpyglassLink.isSpyglass(stack)) return stack;
        }
        return null;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
