/*
 * Keeps a shared list of EMP bursts, each holding a world-frame centre, a dimension, an end tick
 * and an end nanoTime, and answers whether a block lies within 72 blocks of any live one. burst
 * adds entries on the server side only; isDown scans the list, pruning dead or mismatched entries
 * as it goes, and logs hits at most about once per second. The list and the report timestamps are
 * only touched under the BURSTS lock.
 */
package com.cytalix.firecontrolcompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public final class EmpEffect {
    public static final double RADIUS = 72.0D;
    public static final int DURATION_TICKS = 200;
    /**
     * 72 squared is 5184; comparing squared distances avoids a square root.
     */
    private static final double RADIUS_SQUARED = RADIUS * RADIUS;
    /**
     * Ten seconds, matching 200 ticks at the standard 20 ticks per second, so a burst still ends
     * when no game time is available.
     */
    private static final long DURATION_NANOS = 10_000_000_000L;
    private static final List<Burst> BURSTS = new ArrayList<>();
    private static long lastReportGameTime = Long.MIN_VALUE;
    private static long lastReportNanos = Long.MIN_VALUE;

    private EmpEffect() {
    }

    public static void burst(Level level, Vec3 centre) {
        if (level == null || centre == null || level.isClientSide()) {
            return;
        }
        try {
            Vec3 worldCentre = SubLevelPositions.worldPosition(level, centre);
            long gameTime = level.getGameTime();
            long nanoTime = System.nanoTime();
            synchronized (BURSTS) {
                // Finished bursts are pruned before adding, so the list holds only bursts that
                // overlap in time.
                BURSTS.removeIf(burst -> burst.expired(gameTime, nanoTime));
                BURSTS.add(new Burst(level.dimension(), worldCentre, gameTime + DURATION_TICKS, nanoTime + DURATION_NANOS));
            }
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] EMP burst at {} {} {} reaches {} blocks for {} ticks",
                    (int) worldCentre.x, (int) worldCentre.y, (int) worldCentre.z, (int) RADIUS, DURATION_TICKS);
        } catch (Throwable ignored) {
        }
    }

    public static boolean isDown(Level level, BlockPos pos) {
        return inside(level, pos);
    }

    public static boolean isDown(LevelAccessor level, BlockPos pos) {
        if (level instanceof Level worldLevel) {
            return inside(worldLevel, pos);
        }
        // A non-Level accessor has no clock or dimension, so bursts in every dimension count and
        // only the nanoTime deadline ends them.
        return pos != null && inside(null, pos);
    }

    private static boolean inside(Level level, BlockPos pos) {
        if (pos == null) {
            return false;
        }
        try {
            long gameTime = level != null ? level.getGameTime() : Long.MIN_VALUE;
            long nanoTime = System.nanoTime();
            ResourceKey<Level> dimension = level != null ? level.dimension() : null;
            Vec3 centre = Vec3.atCenterOf(pos);
            Vec3 worldCentre = null;
            synchronized (BURSTS) {
                // Walks backwards so remove(i) does not shift an unvisited entry into the current
                // slot.
                for (int i = BURSTS.size() - 1; i >= 0; i--) {
                    Burst burst = BURSTS.get(i);
                    if (burst.expired(gameTime, nanoTime)) {
                        BURSTS.remove(i);
                        continue;
                    }
                    if (dimension != null && !burst.dimension().equals(dimension)) {
                        continue;
                    }
                    // A game time earlier than the burst's start tick cannot come from the level
                    // that recorded it, so the entry is dropped.
                    if (burst.fromAnotherClock(gameTime)) {
                        BURSTS.remove(i);
                        continue;
                    }
                    // The block centre is tested as given first, then converted to the world frame
                    // once, lazily, and reused for the remaining bursts.
                    if (burst.covers(centre)) {
                        note(gameTime, nanoTime, pos, burst);
                        return true;
                    }
                    if (level != null) {
                        if (worldCentre == null) {
                            worldCentre = SubLevelPositions.worldPosition(level, centre);
                        }
                        if (burst.covers(worldCentre)) {
                            note(gameTime, nanoTime, pos, burst);
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static void note(long gameTime, long nanoTime, BlockPos pos, Burst burst) {
        boolean shouldLog;
        if (gameTime != Long.MIN_VALUE) {
            // Logs at most once every 20 game ticks; without a game time it falls back to one
            // second of nanoTime.
            shouldLog = lastReportGameTime == Long.MIN_VALUE || gameTime - lastReportGameTime >= 20L;
        } else {
            shouldLog = lastReportNanos == Long.MIN_VALUE || nanoTime - lastReportNanos >= 1_000_000_000L;
        }
        if (!shouldLog) {
            return;
        }
        lastReportGameTime = gameTime;
        lastReportNanos = nanoTime;
        FireControlCompat.LOGGER.info("[firecontrolcompat] EMP holds {} {} {} dark (burst at {} {} {})",
                pos.getX(), pos.getY(), pos.getZ(),
                (int) burst.centre().x, (int) burst.centre().y, (int) burst.centre().z);
    }

    private record Burst(ResourceKey<Level> dimension, Vec3 centre, long expire, long expireNanos) {
        boolean expired(long gameTime, long nanoTime) {
            // A burst lives while either clock is short of its deadline, and a missing game time
            // counts as passed; for example, a burst from tick 1000 is still live at tick 1250 if
            // only six seconds have gone by.
            return !(gameTime != Long.MIN_VALUE && expire > gameTime) && !(expireNanos > nanoTime);
        }

        /** A game time of its own dimension before the burst's start can only be another world's clock. */
        boolean fromAnotherClock(long gameTime) {
            return gameTime != Long.MIN_VALUE && gameTime < expire - DURATION_TICKS;
        }

        boolean covers(Vec3 point) {
            return point != null && point.distanceToSqr(centre) <= RADIUS_SQUARED;
        }
    }
}
