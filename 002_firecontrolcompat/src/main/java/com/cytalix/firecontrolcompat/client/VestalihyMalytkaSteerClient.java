/*
 * Sends four-way steering input to the server from the client tick while the local player is
 * riding a vehicle. A direction counts as held if its key mapping is down or, with no screen open,
 * its fixed raw key is down. A packet goes out on every tick with input and on the first idle tick
 * after input, so the server also sees the release.
 */
package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.vestalihy.client.Keybinds;
import com.vestalihy.network.MalyutkaSteerPacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sends Malyutka steering input to the server each tick while the player rides a vehicle. */
@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT)
public final class VestalihyMalytkaSteerClient {
    private static final int PAD_LEFT = 324;
    private static final int PAD_RIGHT = 326;
    private static final int PAD_UP = 328;
    private static final int PAD_DOWN = 322;
    /**
     * Bit mask from the last tick; -1 means no riding tick has been seen yet, and it is never
     * above 0, so no release packet follows.
     */
    private static int lastSent = -1;

    private VestalihyMalytkaSteerClient() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || player.getVehicle() == null || minecraft.getWindow() == null) {
            // Resetting here keeps a dismount from leaving a stale positive mask that would send a
            // release packet on the next ride.
            lastSent = -1;
            return;
        }

        long window = minecraft.getWindow().getWindow();
        boolean left = pressed(Keybinds.CONTROL_LEFT, window, PAD_LEFT);
        boolean right = pressed(Keybinds.CONTROL_RIGHT, window, PAD_RIGHT);
        boolean up = pressed(Keybinds.CONTROL_UP, window, PAD_UP);
        boolean down = pressed(Keybinds.CONTROL_DOWN, window, PAD_DOWN);
        // Left, right, up and down take bits 1, 2, 4 and 8, so holding left and up gives 5.
        int mask = (left ? 1 : 0) | (right ? 2 : 0) | (up ? 4 : 0) | (down ? 8 : 0);
        // Held left gives mask 1 and a send, the next idle tick has mask 0 with lastSent 1 and
        // sends all false, and later idle ticks send nothing.
        if (mask != 0 || lastSent > 0) {
            lastSent = mask;
            PacketDistributor.sendToServer(new MalyutkaSteerPacket(left, right, up, down));
        } else {
            lastSent = mask;
        }
    }

    private static boolean pressed(KeyMapping bind, long window, int keyCode) {
        // Either the key mapping or, with no screen open, the raw key state counts as pressed.
        return bind.isDown()
                || (Minecraft.getInstance().screen == null && InputConstants.isKeyDown(window, keyCode));
    }
}
