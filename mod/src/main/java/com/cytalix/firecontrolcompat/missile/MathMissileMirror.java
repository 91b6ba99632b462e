/*
 * Reads the MathematicalMissileManager table for a server level without changing it. missiles
 * filters the table's rounds down to non-null, non-removed, alive entities, and entries turns each
 * of those into an Entry snapshot stamped with the level's current game time. size and contains
 * are thin wrappers over the same table. When reading the table throws, missiles keeps what it
 * gathered and logs only the first such failure, while entries logs the failure and returns an
 * empty list. The count log goes through report, whose throttle lives in shared static fields.
 */
package com.cytalix.firecontrolcompat.missile;

import com.hooya.stabilizedturret.content.controller.MathematicalMissileManager;
import com.cytalix.firecontrolcompat.FireControlCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Read-only mirror of the `MathematicalMissileManager` table: samples its live rounds for a
 * level and turns them into plain entries. Never mutates the table's state.
 */
public final class MathMissileMirror {

    /**
     * Minimum ticks between two count logs that report the same count; a changed count is logged
     * at once.
     */
    private static final long LOG_GAP_TICKS = 40L;

    /**
     * Game time of the last count log; 0 means nothing has been logged yet, which lets the first
     * report through.
     */
    private static long lastLogTick = 0L;

    /**
     * Starts at -1, which no real count can equal.
     */
    private static int lastLoggedCount = -1;

    private MathMissileMirror() {
    }

    /** One mirrored entry. */
    public record Entry(UUID id,
                        Vec3 position,
                        Vec3 previousPosition,
                        Vec3 velocity,
                        int age,
                        String phase,
                        long lastSeenTick) {
    }

    /** Entries built from the table's rounds at this level. */
    public static List<Entry> entries(ServerLevel root) {
        if (root == null) {
            return List.of();
        }
        try {
            final List<Entity> missiles = missiles(root);
            if (missiles.isEmpty()) {
                report(root, 0);
                return List.of();
            }
            // Every entry built in one call shares this tick as lastSeenTick.
            final long now = root.getGameTime();
            final List<Entry> out = new ArrayList<>(missiles.size());
            for (Entity missile : missiles) {
                if (missile == null || missile.isRemoved()) {
                    continue;
                }
                final Vec3 position = missile.position();
                if (position == null) {
                    continue;
                }
                final Vec3 velocity = missile.getDeltaMovement();
                // previousPosition steps back one tick of velocity: a round at (10,5,0) moving
                // (2,0,0) gets (8,5,0). A null velocity counts as zero, so both positions match.
                // Age comes from tickCount and phase is always "math".
                out.add(new Entry(
                        missile.getUUID(),
                        position,
                        position.subtract(velocity == null ? Vec3.ZERO : velocity),
                        velocity == null ? Vec3.ZERO : velocity,
                        missile.tickCount,
                        "math",
                        now));
            }
            // Reports the number of entries actually built, which can be below missiles.size()
            // when rounds were skipped above.
            report(root, out.size());
            return out;
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info("math mirror: read skipped: {}", t.toString());
            return List.of();
        }
    }

    /** The live (not removed, alive) mathematical rounds at this level. */
    public static List<Entity> missiles(ServerLevel level) {
        if (level == null) {
            return List.of();
        }
        final List<Entity> out = new ArrayList<>();
        try {
            // If iteration throws partway, rounds already added are kept, so the result can be
            // partial rather than empty.
            for (Entity m : MathematicalMissileManager.missiles(level)) {
                if (m != null && !m.isRemoved() && m.isAlive()) {
                    out.add(m);
                }
            }
        } catch (Throwable t) {
            ReportOnce.mirrorFailure(t);
        }
        return out;
    }

    public static boolean contains(Entity entity) {
        try {
            return entity != null && MathematicalMissileManager.contains(entity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** How many mathematical rounds are live at this level right now. */
    public static int size(ServerLevel level) {
        return missiles(level).size();
    }

    private static void report(ServerLevel level, int count) {
        final long now;
        try {
            now = level.getGameTime();
        } catch (Throwable ignored) {
            return;
        }
        // Skips only when the count is unchanged, a log already exists and fewer than 40 ticks
        // have passed: count 3 logged at tick 100 stays silent through tick 139 and logs again at
        // 140, while a change to 4 at tick 101 logs immediately.
        if (count == lastLoggedCount && lastLogTick != 0L && now - lastLogTick < LOG_GAP_TICKS) {
            return;
        }
        lastLoggedCount = count;
        lastLogTick = now;
        FireControlCompat.LOGGER.info(
                "math mirror: missiles={} tick={}", count, now);
    }

    /**
     * Logs only the first table failure; reported is never reset.
     */
    private static final class ReportOnce {
        private static boolean reported = false;

        static void mirrorFailure(Throwable t) {
            if (reported) {
                return;
            }
            reported = true;
            FireControlCompat.LOGGER.info("math mirror: table unreadable: {}", t.toString());
        }
    }
}
