package com.cytalix.firecontrolcompat.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client-side flag telling whether a block-driven missile is currently following
 * the optical lock.
 */
@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT)
public final class OpticalLockFollowState {

    /** Whether a block-driven missile is following the optical lock. */
    private static boolean blockLockActive;

    private OpticalLockFollowState() {
    }

    /** Sets whether a block-driven missile is currently following the optical lock. */
    public static void applyBlockLock(boolean active) {
        // Last call wins. Only this method and logging out change the flag.
        blockLockActive = active;
    }

    /** Whether a block-driven missile is currently following the optical lock. */
    public static boolean isBlockLockActive() {
        return blockLockActive;
    }

    /**
     * Leaving the world must not leave a stale {@code blockLockActive} behind.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The flag is static and outlives the world, so it must be cleared here or it would carry
        // into the next connection.
        blockLockActive = false;
    }
}
