package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Sends Vestalihy steering input from the 4 exposed keys while the player
 * rides a vehicle. Each key is read from its mapping or, as a fallback, the
 * physical keypad key. The {@code left|right|up|down} state is sent every tick
 * while any key is held and once more with all zeros on release.
 * Client-only, no-op while Vestalihy is absent.
 */
@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT)
public final class VestalihyMalytkaSteerClient {

    // GLFW keypad codes checked alongside the key mappings.
    private static final int PAD_LEFT = 324;
    private static final int PAD_RIGHT = 326;
    private static final int PAD_UP = 328;
    private static final int PAD_DOWN = 322;

    /**
     * -1 means reset with nothing sent since, and 0 means the all-zero release was sent last. Only
     * the client tick thread touches this.
     */
    private static int lastSent = -1;

    private VestalihyMalytkaSteerClient() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!VestalihySteerApi.available()) {
            // The reset makes the next all-zero mask be skipped, not sent.
            lastSent = -1;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || player.getVehicle() == null || mc.getWindow() == null) {
            lastSent = -1;
            return;
        }
        // Native GLFW handle, needed for the physical keypad fallback check.
        long window = mc.getWindow().getWindow();

        // Key indices 0 to 3 map to left, right, up, down, the same order send() takes them.
        boolean left = pressed(VestalihySteerApi.key(0), window, PAD_LEFT);
        boolean right = pressed(VestalihySteerApi.key(1), window, PAD_RIGHT);
        boolean up = pressed(VestalihySteerApi.key(2), window, PAD_UP);
        boolean down = pressed(VestalihySteerApi.key(3), window, PAD_DOWN);

        // Bits are left 1, right 2, up 4, down 8. For example, left plus up gives 5.
        int mask = (left ? 1 : 0) | (right ? 2 : 0) | (up ? 4 : 0) | (down ? 8 : 0);
        // Re-send while held; send zeros once on release so it clears.
        if (mask == 0 && lastSent <= 0) {
            lastSent = mask;
            return;
        }
        lastSent = mask;
        VestalihySteerApi.send(left, right, up, down);
    }

    private static boolean pressed(KeyMapping mapping, long window, int fallbackKey) {
        // Either the bound key or, with no screen open, the fixed keypad key counts as held, so
        // rebinding never disables the keypad.
        return mapping.isDown()
                || (Minecraft.getInstance().screen == null && InputConstants.isKeyDown(window, fallbackKey));
    }
}
