package com.cytalix.firecontrolcompat;

import net.minecraft.resources.ResourceLocation;

/**
 * The payload rounds of CBC autocannons as the mod flies them through ShaoLib. Their marker projectile type only
 * carries a payload along and is not a shot of its own, so spawning one makes no gunfire.
 */
public final class CbcAutocannonPayloads {
    /** Id of the ShaoLib projectile type of the payload marker. */
    private static final ResourceLocation MARKER_ID =
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "autocannon_payload_marker");

    private CbcAutocannonPayloads() {
    }

    public static ResourceLocation markerId() {
        return MARKER_ID;
    }
}
