/*
 * Handles a server player right-clicking a maid with a spyglass, toggling that maid in the
 * spyglass's linked list. Subscription happens once through register(), called during task
 * registration. Linking a new maid is refused once the list is full, and unlinking also clears the
 * marks stored for her.
 */
package com.cytalix.firecontrolcompat.compat.maid;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.cytalix.firecontrolcompat.SpyglassLink;
import com.cytalix.firecontrolcompat.SpyglassMarkStore;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Lets a player link a {@linkplain SpyglassLink spyglass} to a maid: right-clicking
 * a maid with the spyglass toggles her in or out of the set of linked maids.
 */
public final class MaidSpyglassLink {
    /**
     * Prevents the class being subscribed to the event bus more than once.
     */
    private static boolean registered;

    private MaidSpyglassLink() {
    }

    static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Registers the class itself, so only its static subscriber methods receive events.
        NeoForge.EVENT_BUS.register(MaidSpyglassLink.class);
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof EntityMaid maid)) {
            return;
        }
        // Only server-side players proceed, so the item is changed and messages sent on the
        // server.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (!SpyglassLink.isSpyglass(stack)) {
            return;
        }
        UUID id = maid.getUUID();
        List<UUID> linked = SpyglassLink.linkedMaids(stack);
        // The limit only blocks adding; a maid already in the list can still be unlinked when it
        // is full.
        if (!linked.contains(id) && linked.size() >= SpyglassLink.MAX_LINKS) {
            player.displayClientMessage(
                    Component.literal("这架望远镜已经指向 16 名火控员了"), true);
            return;
        }
        // True means the maid was added; the message reports the new number of linked maids.
        if (SpyglassLink.toggle(stack, id)) {
            player.displayClientMessage(
                    Component.literal("望远镜已指向这名火控员（共 "
                            + SpyglassLink.linkedMaids(stack).size() + " 名），开镜左键即可为她指定目标"), true);
        } else {
            // Unlinking also clears the targets marked for her.
            SpyglassMarkStore.clearMaid(player.serverLevel(), id);
            player.displayClientMessage(
                    Component.literal("已断开与这名火控员的连接，她的指定目标也随之取消"), true);
        }
    }
}
