/*
 * Estimates how far dampening tiles block a sound, using a pluggable predicate to decide which
 * block states count as tiles. The muffled method checks the 3x3x3 blocks around a point. The
 * crossings method samples along a line through the world and through each physics sub-level the
 * line meets, and echoReach turns that count into a reach factor. World samples that fall inside a
 * sub-level's inflated bounding box are skipped, so tiles on a structure are counted only in that
 * structure's own frame. Failures yield quiet defaults: not muffled, zero or partial crossings,
 * and full reach when no crossing is counted.
 */
package com.cytalix.firecontrolcompat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SilencerShield {
    /**
     * A radius of one block around the centre gives the 27 positions that around checks.
     */
    private static final int HUG = 1;
    /**
     * Sampling spacing in blocks; segments shorter than this count no crossings.
     */
    private static final double STEP = 0.5;
    /**
     * The farthest distance along a segment that is sampled or searched for structures.
     */
    private static final double PATH = 32.0;
    private static final int MAX_SAMPLES = 64;
    private static final double PER_TILE = 0.5;
    /**
     * Lowest reach factor echoReach can return.
     */
    private static final double FLOOR = 0.125;
    private static final int MAX_COUNTED = 3;

    /**
     * Volatile, so a predicate installed on one thread is seen by the others; until install is
     * called, no state counts as a tile.
     */
    private static volatile Predicate<BlockState> tiles = state -> false;

    private SilencerShield() {
    }

    /**
     * A null predicate is ignored and the previous one stays active.
     */
    public static void install(Predicate<BlockState> predicate) {
        if (predicate != null) {
            tiles = predicate;
        }
    }

    /**
     * Air is never a tile, and an exception from the predicate counts as not a tile.
     */
    public static boolean isTile(BlockState state) {
        if (state == null || state.isAir()) {
            return false;
        }
        try {
            return tiles.test(state);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Checks the point as given first, then its world-space position, but only if
     * SubLevelPositions moves it by more than 0.001 blocks (squared distance above 1e-6), so the
     * same spot is not scanned twice.
     */
    public static boolean muffled(Level level, Vec3 point) {
        if (level == null || point == null) {
            return false;
        }
        try {
            if (around(level, point)) {
                return true;
            }
            Vec3 world = SubLevelPositions.worldPosition(level, point);
            return world != null && world.distanceToSqr(point) > 1.0E-6 && around(level, world);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Sums the tile samples along the segment in world space, skipping the hulls, and adds one
     * more walk per structure in that structure's local frame. Because the sum builds up as it
     * goes, an exception partway still returns the tiles counted so far.
     */
    public static int crossings(Level level, Vec3 from, Vec3 to) {
        if (level == null || from == null || to == null) {
            return 0;
        }
        int total = 0;
        try {
            Vec3 delta = to.subtract(from);
            double length = delta.length();
            if (length < STEP) {
                return 0;
            }
            Vec3 direction = delta.scale(1.0 / length);
            // Structures are searched only along the first PATH blocks, the same span that walk
            // samples.
            List<SubLevel> structures = structures(level, from, from.add(direction.scale(Math.min(length, PATH))));
            List<AABB> hulls = new ArrayList<>(structures.size());
            for (SubLevel structure : structures) {
                try {
                    AABB box = structure.boundingBox().toMojang();
                    if (box != null) {
                        // Inflating by STEP keeps world samples just outside a structure's edge
                        // from counting blocks the structure pass already counts.
                        hulls.add(box.inflate(STEP));
                    }
                } catch (Throwable ignored) {
                }
            }
            // world blocks inside a structure's hull are counted in the structure's own pass
            total += walk(level, from, to, hulls);
            for (SubLevel structure : structures) {
                Level structureLevel = structure.getLevel();
                // Each structure's pass walks the same segment mapped into local coordinates
                // through the inverse logical pose, with no hull skipping.
                Vec3 localFrom = local(structure, from);
                Vec3 localTo = local(structure, to);
                if (structureLevel == null || localFrom == null || localTo == null) {
                    continue;
                }
                total += walk(structureLevel, localFrom, localTo, null);
            }
        } catch (Throwable ignored) {
            return total;
        }
        return total;
    }

    public static double echoReach(Level level, Vec3 from, Vec3 to) {
        int walls = crossings(level, from, to);
        if (walls <= 0) {
            return 1.0;
        }
        // One wall gives 0.5, two give 0.25, and three or more give 0.125 because the count is
        // capped at MAX_COUNTED.
        return Math.max(FLOOR, Math.pow(0.5, Math.min(walls, MAX_COUNTED)));
    }

    private static boolean around(Level level, Vec3 point) {
        // Scans 27 blocks and stops at the first tile found.
        BlockPos centre = BlockPos.containing(point);
        for (int dx = -HUG; dx <= HUG; dx++) {
            for (int dy = -HUG; dy <= HUG; dy++) {
                for (int dz = -HUG; dz <= HUG; dz++) {
                    if (isTile(level.getBlockState(centre.offset(dx, dy, dz)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static int walk(BlockGetter getter, Vec3 from, Vec3 to, List<AABB> hulls) {
        if (getter == null || from == null || to == null) {
            return 0;
        }
        int count = 0;
        try {
            Vec3 delta = to.subtract(from);
            double length = delta.length();
            if (length < STEP) {
                return 0;
            }
            Vec3 direction = delta.scale(1.0 / length);
            // For example, a length of 10 gives 20 samples at 0.5, 1.0 … 10.0, and a length of 40
            // gives 64 samples reaching 32. Sampling starts at i = 1, so the start point itself is
            // never tested.
            int samples = (int) Math.min(MAX_SAMPLES, Math.floor(Math.min(length, PATH) / STEP));
            for (int i = 1; i <= samples; i++) {
                Vec3 point = from.add(direction.scale(i * STEP));
                if (hulls != null && inside(hulls, point)) {
                    continue;
                }
                if (isTile(getter.getBlockState(BlockPos.containing(point)))) {
                    count++;
                }
            }
        } catch (Throwable ignored) {
            return count;
        }
        return count;
    }

    /**
     * Searches the axis-aligned box spanned by the two points and drops null or removed
     * sub-levels. If the lookup throws, whatever was gathered so far is returned.
     */
    private static List<SubLevel> structures(Level level, Vec3 a, Vec3 b) {
        List<SubLevel> nearby = new ArrayList<>(2);
        try {
            BoundingBox3d box = new BoundingBox3d(
                    Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z),
                    Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
            for (SubLevel hit : Sable.HELPER.getAllIntersecting(level, box)) {
                if (hit != null && !hit.isRemoved()) {
                    nearby.add(hit);
                }
            }
        } catch (Throwable ignored) {
        }
        return nearby;
    }

    /**
     * Returns null when the structure or its pose is missing or the transform fails; crossings
     * then skips that structure.
     */
    private static Vec3 local(SubLevel structure, Vec3 point) {
        try {
            Pose3d pose = structure == null ? null : structure.logicalPose();
            return pose == null ? null : pose.transformPositionInverse(point);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean inside(List<AABB> hulls, Vec3 point) {
        for (AABB box : hulls) {
            if (box != null && box.contains(point)) {
                return true;
            }
        }
        return false;
    }
}
