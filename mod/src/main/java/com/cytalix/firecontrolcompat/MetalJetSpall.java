package com.cytalix.firecontrolcompat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Spall tuning for the metal-jet projectile, with a per-tick fragment budget. */
public final class MetalJetSpall {
    private static final String ENTITY_ID = "firecontrolcompat:metal_jet";

    public static final double SPALL_COUNT_MODIFIER = 2.4;
    public static final double SPALL_DAMAGE_MODIFIER = 1.3;
    public static final double SPALL_CONE_MODIFIER = 0.5;
    public static final int SPALL_FRAGMENT_FLOOR = 56;
    /** Upper bound that extra fragments may raise a count to. */
    public static final int SPALL_FRAGMENT_CEILING = 64;

    /** Extra fragments that may be granted across all calls within one tick. */
    public static final int TICK_FRAGMENT_BUDGET = 160;

    private static long budgetTick;
    private static int budgetSpent;
    private static boolean budgetOpened;

    private MetalJetSpall() {}

    public static boolean isMetalJet(Entity projectile) {
        if (projectile == null) return false;
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType());
        // Compared as the full "namespace:path" string of the registry key.
        return key != null && ENTITY_ID.equals(key.toString());
    }

    /**
     * Raises an emitted fragment count towards the floor (never above the ceiling), paying
     * the extra fragments from the budget of the given tick. Counts already at or above the
     * floor are returned unchanged.
     */
    public static int capFor(int emittedFragments, long tick) {
        // Negative counts are treated as 0.
        int intended = Math.max(emittedFragments, 0);
        // Example: 40 emitted gives min(64, max(40, 56)) = 56, so 16 are required; 60 emitted
        // gives 60 and nothing is required.
        int hardPreallocation = Math.min(SPALL_FRAGMENT_CEILING, Math.max(intended, SPALL_FRAGMENT_FLOOR));
        int required = Math.max(0, hardPreallocation - intended);
        if (required <= 0) return intended;
        // The budget is shared by all callers and restarts on the first call or whenever the tick
        // differs, including a tick that goes backwards.
        if (!budgetOpened || tick != budgetTick) {
            budgetOpened = true;
            budgetTick = tick;
            budgetSpent = 0;
        }
        // With a budget of 160, ten 16-fragment top-ups in one tick use it all; the eleventh call
        // in that tick gets 0 extra.
        int granted = Math.min(required, Math.max(0, TICK_FRAGMENT_BUDGET - budgetSpent));
        budgetSpent += granted;
        return intended + granted;
    }

    /** Extra fragments granted so far in the current budget tick. */
    public static int budgetSpent() {
        return budgetSpent;
    }
}
