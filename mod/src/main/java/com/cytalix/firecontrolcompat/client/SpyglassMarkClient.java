/*
 * Listens on the client for left mouse button presses in the world. When the local player is
 * actively using a spyglass, it sends an empty SpyglassMarkPayload to the server. Nothing happens
 * while a screen or overlay is open, or when there is no player or level. Holding a spyglass
 * without using it only writes a log line.
 */
package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.network.SpyglassMarkPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Detects a left-click while the local player is using a Spyglass (the first-person zoom state)
 * and notifies the server so it can place a mark.
 */
@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class SpyglassMarkClient {
    /**
     * GLFW values: button 0 is the left button and action 1 is a press, so releases and repeats
     * are ignored.
     */
    private static final int LEFT_BUTTON = 0;
    private static final int PRESS = 1;

    private SpyglassMarkClient() {}

    /** Left-button press in the world (no screen or overlay open). */
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (event.getButton() != LEFT_BUTTON || event.getAction() != PRESS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null || mc.getOverlay() != null) return;
        boolean scoped = isScoped(mc.player);
        boolean holding = holdsSpyglass(mc.player);
        // Logged when either check is true, which separates clicks made while only holding a
        // spyglass from clicks made while zoomed.
        if (scoped || holding) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] spyglass click scoped={} holding={}",
                    Boolean.valueOf(scoped), Boolean.valueOf(holding));
        }
        if (!scoped) return;
        sendMark();
    }

    private static boolean isScoped(Player player) {
        // Only an active use of a spyglass counts as zoomed; merely holding one does not.
        return player.isUsingItem() && player.getUseItem().is(Items.SPYGLASS);
    }

    private static boolean holdsSpyglass(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).is(Items.SPYGLASS)) return true;
        }
        return false;
    }

    private static void sendMark() {
        PacketDistributor.sendToServer(new SpyglassMarkPayload());
    }
}
