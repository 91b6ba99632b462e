/*
 * Checks every sub-level on the server once per tick and sends SonicPulse.splash when one is in
 * water and moving, or was moving fast and has suddenly slowed. Per-id Motion records carry the
 * last tick's centre, movement and water state, so each tick compares against the one before. SEEN
 * collects the ids found across all levels during a tick, and afterwards any Motion whose id is
 * not in it is dropped.
 */
package com.cytalix.firecontrolcompat;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Sends sonic splash pulses for sub-levels moving in, entering or stopping hard in water. */
@EventBusSubscriber(modid = "firecontrolcompat")
public final class SableWaterSonic {

    private SableWaterSonic() {}

    /**
     * Previous tick's bounding-box centre, the distance in blocks moved during that tick, and
     * whether the sub-level touched water then.
     */
    private static final class Motion {
        private Vec3 center;
        private double speed;
        private boolean inWater;
    }

    private static final Map<UUID, Motion> MOTION = new HashMap<>();

    /** Ids seen across all levels in the current server tick. */
    private static final Set<UUID> SEEN = new HashSet<>();

    /**
     * Movement in blocks per tick above which a sub-level in water splashes.
     */
    private static final double MIN_MOVE = 0.02;

    /**
     * A sub-level that moved more than 0.08 last tick and now moves less than this fraction of
     * that counts as hitting something: moving 0.5 and then 0.15 splashes, since 0.15 is below
     * 0.2.
     */
    private static final double COLLISION_RATIO = 0.4;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Cleared once before all levels, so an id found in any level keeps its entry.
        SEEN.clear();
        for (ServerLevel serverLevel : event.getServer().getAllLevels()) {
            try {
                // A failure in one level is swallowed, so the other levels and the pruning still
                // run.
                sweep(serverLevel);
            } catch (Throwable ignored) {
            }
        }
        // Keeps only ids seen in this tick's sweeps, so removed sub-levels leave no entry behind.
        MOTION.keySet().retainAll(SEEN);
    }

    private static void sweep(ServerLevel serverLevel) {
        SubLevelContainer container = SubLevelContainer.getContainer(serverLevel);
        if (container == null) return;
        // Water is looked up in the container's own level when it has one.
        Level live = container.getLevel() != null ? container.getLevel() : serverLevel;

        for (SubLevel ship : container.getAllSubLevels()) {
            if (ship == null || ship.isRemoved()) continue;
            UUID id = ship.getUniqueId();
            if (id == null) continue;
            SEEN.add(id);

            Vec3 center = centerOf(ship);
            // A sub-level without a centre is still in SEEN, so its last record is kept but not
            // updated.
            if (center == null) continue;
            Motion motion = MOTION.get(id);
            if (motion == null) {
                motion = new Motion();
                MOTION.put(id, motion);
            }

            // On first sight, moved is 0 and the new record's speed is 0, so nothing can splash
            // until the second tick.
            double moved = motion.center == null ? 0.0 : center.distanceTo(motion.center);
            boolean inWaterNow = touchingWater(live, ship, center);

            if (inWaterNow) {
                boolean justEntered = !motion.inWater && moved > MIN_MOVE;
                boolean hitEdge = motion.speed > 0.08 && moved < motion.speed * COLLISION_RATIO;
                if (moved > MIN_MOVE || justEntered || hitEdge) {
                    SonicPulse.splash(serverLevel, center, id);
                }
            }

            // Stored whether or not the sub-level is in water, so the next tick always compares
            // against this tick's values.
            motion.center = center;
            motion.speed = moved;
            motion.inWater = inWaterNow;
        }
    }

    private static Vec3 centerOf(SubLevel ship) {
        try {
            return ship.boundingBox().toMojang().getCenter();
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean touchingWater(Level level, SubLevel ship, Vec3 center) {
        try {
            AABB mc = ship.boundingBox().toMojang();
            // Checks a quarter block above the box bottom at the centre's x and z, then the centre
            // itself.
            if (isWater(level, center.x, mc.minY + 0.25, center.z)) return true;
            return isWater(level, center.x, center.y, center.z);
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isWater(Level level, double x, double y, double z) {
        try {
            BlockPos pos = BlockPos.containing(x, y, z);
            return level.getFluidState(pos).is(FluidTags.WATER);
        } catch (Throwable t) {
            return false;
        }
    }
}
