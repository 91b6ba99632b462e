/*
 * Casts a view ray against every Sable sub-level to find the structure it meets first and the
 * contact point in world space. find first narrows the sub-levels with a bounding box check:
 * worldBounds plus a slab test, with candidates sorted by entry distance. It then transforms the
 * ray into each candidate's local frame and walks block collision shapes there. The sub-level
 * under the owner's feet is skipped, so the viewer's own structure is not chosen. blocked
 * separately tests main-level terrain in front of a chosen point, and bounds and live answer
 * queries by structure UUID. Sable calls are wrapped so that failures yield null, false or an
 * empty result.
 */
package com.cytalix.firecontrolcompat;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

public final class SpyglassMarkRay {
    /**
     * Not read inside this class; find takes its ray length as a parameter.
     */
    public static final double REACH = 4096.0;
    /**
     * How far below the owner's position, in blocks, standingOn probes for a solid block.
     */
    private static final double FOOT_PROBE = 0.35;
    /**
     * Terrain tolerance used by blocked, both to lengthen its clip past the target and to ignore
     * terrain lying within this distance of the target.
     */
    private static final double TERRAIN_MARGIN = 1.5;

    private SpyglassMarkRay() {
    }

    /**
     * A null input or a near-zero direction (squared length under 1e-8) returns an empty result.
     * noContainer is true only when the level has no sub-level container.
     */
    public static Result find(Level level, Vec3 start, Vec3 hitVec, Vec3 ownerPos, double reach) {
        if (level == null || start == null || hitVec == null || hitVec.lengthSqr() < 1.0E-8) return new Result(null, 0, 0, 0, false, false, reach);
        SubLevelContainer container = container(level);
        if (container == null) return new Result(null, 0, 0, 0, false, true, reach);
        Vec3 direction = hitVec.normalize();
        Vec3 far = start.add(direction.scale(reach));
        // Resolved before the scan so that the owner's hull can be flagged in its Entry and
        // skipped in the narrow phase.
        SubLevel standing = standingOn(container, ownerPos);
        int hulls = 0;
        int candidates = 0;
        List<Entry> entries = new ArrayList<>();
        try {
            for (SubLevel sub : container.getAllSubLevels()) {
                if (sub == null || sub.isRemoved()) continue;
                hulls++;
                AABB bounds = worldBounds(sub);
                if (bounds == null) continue;
                double near = entryDistance(direction, start, bounds);
                // A negative value means the ray misses the box, so the hull is not a candidate.
                if (near < 0.0) continue;
                candidates++;
                entries.add(new Entry(sub, near, sub == standing));
            }
        } catch (Throwable ignored) {
            // A failure while iterating returns the counts gathered so far, with no hit.
            return new Result(null, hulls, candidates, 0, false, false, reach);
        }
        entries.sort(Comparator.comparingDouble(Entry::entryDistance));
        Hit best = null;
        double bestDistance = Double.MAX_VALUE;
        Hit fallback = null;
        int blockHits = 0;
        boolean ownSkipped = false;
        for (Entry entry : entries) {
            // Entries are sorted by entry distance, so once a block contact exists, no later hull
            // that starts at or beyond it can be closer. For example, with the best hit at 40 and
            // the next box entered at 55, the loop stops.
            if (best != null && entry.entryDistance >= bestDistance) break;
            if (entry.own) {
                ownSkipped = true;
                continue;
            }
            // Tests the whole ray up to far, so the contact can be deeper than the box entry
            // distance.
            Vec3 hit = contact(entry.sub, start, far);
            if (hit == null) {
                // No block contact: remember the hull entry point unless it lies in a loaded chunk
                if (fallback == null && !inLoadedChunk(entry.sub, start.add(direction.scale(entry.entryDistance)))) {
                    // Because entries are sorted, this keeps the nearest such hull. It is used
                    // only if no hull produces a block contact.
                    fallback = new Hit(entry.sub.getUniqueId(), start.add(direction.scale(entry.entryDistance)));
                }
                continue;
            }
            blockHits++;
            // Hulls are ranked by the true contact distance, not by box entry, because boxes can
            // overlap.
            double distance = hit.distanceTo(start);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new Hit(entry.sub.getUniqueId(), hit);
            }
        }
        Hit chosen = best != null ? best : fallback;
        return new Result(chosen, hulls, candidates, blockHits, ownSkipped, false, reach);
    }

    /**
     * Returns the world-space box of a structure that exists and is not removed, or null on any
     * failure.
     */
    public static AABB bounds(Level level, java.util.UUID structure) {
        if (level == null || structure == null) return null;
        SubLevelContainer container = container(level);
        if (container == null) return null;
        try {
            SubLevel sub = container.getSubLevel(structure);
            return sub == null || sub.isRemoved() ? null : worldBounds(sub);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unlike bounds, this does not check isRemoved; it only asks whether the container still
     * returns the structure.
     */
    public static boolean live(Level level, java.util.UUID structure) {
        if (level == null || structure == null) return false;
        SubLevelContainer container = container(level);
        if (container == null) return false;
        try {
            return container.getSubLevel(structure) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Clips the main level's collision shapes (fluids ignored) along the view direction to the
     * target plus 2.5 blocks. With the target at 100, terrain struck at 98 gives 98 + 1.5 < 100,
     * which counts as blocked. Terrain at 99 gives 100.5, which does not, so a surface just in
     * front of the target is allowed. A clip failure counts as not blocked.
     */
    public static boolean blocked(Level level, Vec3 start, Vec3 hitVec, Hit hit) {
        if (level == null || start == null || hitVec == null || hit == null || hit.point == null || hitVec.lengthSqr() < 1.0E-8) {
            return false;
        }
        double targetDistance = start.distanceTo(hit.point);
        BlockHitResult blocker;
        try {
            blocker = level.clip(new ClipContext(start, start.add(hitVec.normalize().scale(targetDistance + TERRAIN_MARGIN + 1.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, (Entity) null));
        } catch (Throwable ignored) {
            return false;
        }
        return blocker != null && blocker.getType() != HitResult.Type.MISS && start.distanceTo(blocker.getLocation()) + TERRAIN_MARGIN < targetDistance;
    }

    /**
     * Both segment ends are moved into the sub-level's frame. traverseBlocks visits blocks from
     * start toward end and stops at the first non-null contact, and the miss handler returns null.
     * The local contact is then mapped back to world space.
     */
    private static Vec3 contact(SubLevel sub, Vec3 start, Vec3 end) {
        Vec3 localStart = toLocal(sub, start);
        Vec3 localEnd = toLocal(sub, end);
        if (localStart == null || localEnd == null) return null;
        Level level = sub.getLevel();
        if (level == null) return null;
        Vec3 local;
        try {
            local = BlockGetter.traverseBlocks(localStart, localEnd, level, (g, p) -> shapeContact(g, p, localStart, localEnd), g -> null);
        } catch (Throwable ignored) {
            return null;
        }
        return local == null ? null : toWorld(sub, local);
    }

    /**
     * Skips air blocks and empty collision shapes, then clips the ray against the block's own
     * shape placed at pos.
     */
    private static Vec3 shapeContact(BlockGetter level, BlockPos pos, Vec3 start, Vec3 end) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return null;
        VoxelShape shape = state.getCollisionShape(level, pos, CollisionContext.empty());
        if (shape.isEmpty()) return null;
        BlockHitResult hit = shape.clip(start, end, pos);
        return hit == null ? null : hit.getLocation();
    }

    /**
     * Because the pose can rotate the plot, the axis-aligned world box spans the transformed
     * extremes of all eight corners. A NaN or infinite result, or any failure, returns null and
     * the hull is skipped.
     */
    private static AABB worldBounds(SubLevel sub) {
        try {
            Pose3d pose = sub.logicalPose();
            if (pose == null || sub.getPlot() == null) return null;
            BoundingBox3ic bounds = sub.getPlot().getBoundingBox();
            if (bounds == null) return null;
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            // Transform all eight plot corners into world space and take their extent
            for (int ix = 0; ix < 2; ix++) {
                for (int iy = 0; iy < 2; iy++) {
                    for (int iz = 0; iz < 2; iz++) {
                        // Plot bounds are inclusive block coordinates, so the far face lies at max
                        // + 1. For example, minX 0 and maxX 15 give a span from 0 to 16.
                        Vector3d corner = new Vector3d(
                                ix == 0 ? bounds.minX() : bounds.maxX() + 1.0,
                                iy == 0 ? bounds.minY() : bounds.maxY() + 1.0,
                                iz == 0 ? bounds.minZ() : bounds.maxZ() + 1.0);
                        // The transform writes into corner, whose fields are read right after.
                        pose.transformPosition(corner);
                        minX = Math.min(minX, corner.x);
                        minY = Math.min(minY, corner.y);
                        minZ = Math.min(minZ, corner.z);
                        maxX = Math.max(maxX, corner.x);
                        maxY = Math.max(maxY, corner.y);
                        maxZ = Math.max(maxZ, corner.z);
                    }
                }
            }
            if (!finite(minX) || !finite(minY) || !finite(minZ) || !finite(maxX) || !finite(maxY) || !finite(maxZ)) return null;
            return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Slab test: distance along the ray to the box, or -1 if the ray misses it
    private static double entryDistance(Vec3 direction, Vec3 start, AABB bounds) {
        // Starting near at zero means a ray that starts inside the box reports 0 rather than a
        // negative entry.
        double near = 0.0;
        double far = Double.MAX_VALUE;
        double[] origin = {start.x, start.y, start.z};
        double[] dir = {direction.x, direction.y, direction.z};
        double[] min = {bounds.minX, bounds.minY, bounds.minZ};
        double[] max = {bounds.maxX, bounds.maxY, bounds.maxZ};
        for (int i = 0; i < 3; i++) {
            // A ray parallel to this axis can only hit if its origin already lies between the two
            // slab faces.
            if (Math.abs(dir[i]) < 1.0E-9) {
                if (origin[i] < min[i] || origin[i] > max[i]) return -1.0;
                continue;
            }
            // Example: origin x 0, direction x 0.5 and box x from 10 to 20 give a = 20 and b = 40;
            // the largest a over all axes is the entry distance.
            double a = (min[i] - origin[i]) / dir[i];
            double b = (max[i] - origin[i]) / dir[i];
            if (a > b) {
                double tmp = a;
                a = b;
                b = tmp;
            }
            near = Math.max(near, a);
            far = Math.min(far, b);
            // The slab intervals do not overlap, so the ray misses the box.
            if (near > far) return -1.0;
        }
        return near;
    }

    /**
     * Returns false when the point cannot be moved into the sub-level's frame or the sub-level has
     * no level.
     */
    private static boolean inLoadedChunk(SubLevel sub, Vec3 world) {
        Vec3 local = toLocal(sub, world);
        Level level = sub.getLevel();
        return local != null && level != null && loaded(level, local);
    }

    /**
     * Returns the first live sub-level whose world box contains the probe point and whose block at
     * that local position is not air. Any failure yields null.
     */
    private static SubLevel standingOn(SubLevelContainer container, Vec3 ownerPos) {
        if (ownerPos == null) return null;
        Vec3 foot = ownerPos.add(0.0, -FOOT_PROBE, 0.0);
        try {
            for (SubLevel sub : container.getAllSubLevels()) {
                if (sub == null || sub.isRemoved()) continue;
                AABB bounds = worldBounds(sub);
                if (bounds == null || !bounds.contains(foot)) continue;
                Vec3 local = toLocal(sub, foot);
                net.minecraft.world.level.BlockGetter level = sub.getLevel();
                if (local != null && level != null && !level.getBlockState(BlockPos.containing(local)).isAir()) {
                    return sub;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns null when there is no sub-level or pose, or when the inverse transform throws.
     */
    private static Vec3 toLocal(SubLevel sub, Vec3 world) {
        try {
            Pose3d pose = sub == null ? null : sub.logicalPose();
            return pose == null ? null : pose.transformPositionInverse(world);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Vec3 toWorld(SubLevel sub, Vec3 local) {
        try {
            Pose3d pose = sub == null ? null : sub.logicalPose();
            return pose == null ? null : pose.transformPosition(local);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean loaded(net.minecraft.world.level.BlockGetter level, Vec3 pos) {
        // Getters that are not a Level are treated as loaded.
        return !(level instanceof Level world) || world.hasChunkAt(BlockPos.containing(pos));
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static SubLevelContainer container(Level level) {
        try {
            return SubLevelContainer.getContainer(level);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public record Hit(java.util.UUID structureId, Vec3 point) {
    }

    /**
     * hulls counts live sub-levels seen, candidates those whose box the ray crosses, and blockHits
     * those with a block contact. ownSkipped is set only if the owner's hull was reached before
     * the early exit.
     */
    public record Result(Hit hit, int hulls, int candidates, int blockHits, boolean ownSkipped, boolean noContainer, double reach) {
    }

    private record Entry(SubLevel sub, double entryDistance, boolean own) {
    }
}
