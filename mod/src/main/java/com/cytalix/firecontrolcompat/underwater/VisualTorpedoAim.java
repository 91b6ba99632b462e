package com.cytalix.firecontrolcompat.underwater;

import com.cytalix.firecontrolcompat.SpyglassMarkRay;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Aim point for a visual-guided torpedo: a hull on the sight line instead of the terrain. */
public final class VisualTorpedoAim {

    private VisualTorpedoAim() {}

    /** How far past the nearest block on the ray a hull may still be taken. */
    private static final double TERRAIN_MARGIN = 1.5;

    /** Last entity that aimed; its position is the eye point for the hull search. */
    private static Entity gunner;

    /**
     * Only the last caller is kept and it is never cleared; the next aim() uses it as the eye
     * point whoever it was.
     */
    public static void remember(Entity gunner) {
        VisualTorpedoAim.gunner = gunner;
    }

    /** @return the plain clip result, or the hull point when a hull lies on the ray
     *  no further than the clipped block plus the margin */
    public static BlockHitResult aim(Level level, ClipContext context) {
        if (level == null || context == null) {
            return BlockHitResult.miss(Vec3.ZERO, Direction.UP, BlockPos.ZERO);
        }
        BlockHitResult barrel = level.clip(context);
        Vec3 start = context.getFrom();
        Vec3 step = context.getTo().subtract(start);
        double reach = step.length();
        // A from and to that coincide give no direction to search along, so the plain clip stands.
        if (reach < 1.0e-6) {
            return barrel;
        }
        Vec3 hull = hullAlong(level, start, step, reach);
        if (hull == null) {
            return barrel;
        }
        // A hull hidden well behind terrain is not taken.
        double wall = barrel.getLocation().subtract(start).length();
        // With the clipped block 10 blocks away, a hull at 11.4 is taken and one at 11.6 is not.
        if (hull.subtract(start).length() > wall + TERRAIN_MARGIN) {
            return barrel;
        }
        // The hull point becomes a non-inside hit on the UP face of the block that contains it.
        return new BlockHitResult(hull, Direction.UP, BlockPos.containing(hull), false);
    }

    private static Vec3 hullAlong(Level level, Vec3 start, Vec3 step, double reach) {
        try {
            SpyglassMarkRay.Result mark = SpyglassMarkRay.find(
                level, start, step, gunner == null ? start : gunner.position(), reach);
            return mark == null || mark.hit() == null ? null : mark.hit().point();
        } catch (Throwable ignored) {
            // Any failure of the ray falls back to the plain clip.
            return null;
        }
    }
}
