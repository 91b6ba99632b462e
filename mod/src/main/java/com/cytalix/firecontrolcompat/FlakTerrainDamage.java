/*
 * Turns fragment bursts into partial block damage through Create Big Cannons' damage manager on
 * server levels. apply skips air, unbreakable blocks, and cases where CBC's config forbids damage
 * or its hook refuses the position, then clamps the amount to 0.25..80 before passing it on; any
 * failure is swallowed so callers keep running.
 */
package com.cytalix.firecontrolcompat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.CreateBigCannons;
import rbasamoyai.createbigcannons.base.PartialBlockDamageManager;
import rbasamoyai.createbigcannons.munitions.ProjectileDamageHooks;

/** Small terrain damage applied around a fragment burst. */
public final class FlakTerrainDamage {
    private static final float MIN_DAMAGE = 0.25f;
    private static final float MAX_DAMAGE = 80.0f;
    /**
     * Null until the config is first read; afterwards the cached answer is reused for the life of
     * the process.
     */
    private static volatile Boolean griefingAllowed;

    private FlakTerrainDamage() {
    }

    public static void apply(Level level, BlockPos pos, BlockState state, float damage) {
        if (level == null || pos == null || state == null || state.isAir() || !(level instanceof ServerLevel)) {
            return;
        }
        try {
            // A negative destroy speed marks a block as unbreakable.
            if (state.getDestroySpeed(level, pos) < 0.0f || !griefingAllowed()
                    || !ProjectileDamageHooks.canDamageTerrain(level, pos)) {
                return;
            }
            float finalDamage = Mth.clamp(damage, MIN_DAMAGE, MAX_DAMAGE);
            CreateBigCannons.BLOCK_DAMAGE.damageBlock(pos, finalDamage, state, level,
                    PartialBlockDamageManager::destroyBlockDefault);
        } catch (Throwable ignored) {
            // Missing CBC APIs must not break the caller.
        }
    }

    /** Convert fragment damage into a CBC terrain damage value. */
    public static float burstFragmentDamage(double profiledDamage, double fragmentCount, float maxDiameter) {
        // Example: 24 fragments give 2.0 and 3 fragments give 0.25, raised to 0.45; with a
        // diameter of 3 and profiled damage 10, 24 fragments yield 3 * 2 + 5 = 11.
        double count = Mth.clamp(fragmentCount / 12.0D, 0.45D, 2.0D);
        return (float) (maxDiameter * count + profiledDamage * 0.5D);
    }

    private static boolean griefingAllowed() {
        Boolean cached = griefingAllowed;
        if (cached != null) {
            return cached;
        }
        boolean allowed = true;
        try {
            Class<?> configs = Class.forName("rbasamoyai.createbigcannons.config.CBCConfigs");
            Object server = configs.getMethod("server").invoke(null);
            Object munitions = server.getClass().getField("munitions").get(server);
            Object restriction = munitions.getClass().getField("damageRestriction").get(munitions);
            Object value = restriction.getClass().getMethod("get").invoke(restriction);
            // Only the NO_DAMAGE setting turns damage off; any other value, or a failed reflective
            // lookup, allows it.
            allowed = !(value instanceof Enum<?> constant && "NO_DAMAGE".equals(constant.name()));
        } catch (Throwable ignored) {
            // If the config shape changes, fail open: the canDamageTerrain gate still applies.
        }
        griefingAllowed = allowed;
        return allowed;
    }
}
