package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.hooya.stabilizedturret.content.display.ConnectedDisplayBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The radar controllers and connected displays seen so far.
 *
 * <p>Held weakly, so an entry dies with its block entity.
 */
public final class RadarEmitters {

    private RadarEmitters() {
    }

    /**
     * Weak keys, so a block entity no longer referenced anywhere else drops out without an
     * explicit remove.
     */
    private static final Set<StabilizerControllerBlockEntity> SCANNED =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    /** The connected displays seen so far. */
    private static final Set<ConnectedDisplayBlockEntity>
            DISPLAYS = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    /**
     * Removed block entities are not added. Any error thrown by the block entity is swallowed, so
     * the caller is never interrupted.
     */
    public static void remember(StabilizerControllerBlockEntity blockEntity) {
        if (blockEntity == null) return;
        try {
            if (!blockEntity.isRemoved()) SCANNED.add(blockEntity);
        } catch (Throwable ignored) {
        }
    }

    private static final Map<StabilizerControllerBlockEntity, Long> SCAN_TICKS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Stored even for removed block entities, but the weak key still lets them be collected.
     */
    public static void rememberScan(StabilizerControllerBlockEntity blockEntity, long tick) {
        if (blockEntity == null) return;
        try {
            SCAN_TICKS.put(blockEntity, tick);
        } catch (Throwable ignored) {
        }
    }

    /** The tick last recorded for a controller's scan, or {@link Long#MIN_VALUE} if never. */
    public static long scanTick(StabilizerControllerBlockEntity blockEntity) {
        if (blockEntity == null) return Long.MIN_VALUE;
        Long tick = SCAN_TICKS.get(blockEntity);
        return tick == null ? Long.MIN_VALUE : tick;
    }

    public static void rememberDisplay(
            ConnectedDisplayBlockEntity blockEntity) {
        if (blockEntity == null) return;
        try {
            if (!blockEntity.isRemoved()) DISPLAYS.add(blockEntity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns a copy, so callers can iterate it while entries are added or collected.
     */
    public static List<StabilizerControllerBlockEntity> controllers() {
        synchronized (SCANNED) {
            return new ArrayList<>(SCANNED);
        }
    }

    public static List<ConnectedDisplayBlockEntity> displays() {
        synchronized (DISPLAYS) {
            return new ArrayList<>(DISPLAYS);
        }
    }

    /**
     * The structure a radar at {@code blade} belongs to, or {@code null}.
     *
     * <p>Tries the sub-level recorded for the nearest controller first, then
     * the structure under the nearest display, then the structure at
     * {@code blade} itself.
     */
    public static UUID emittingStructure(Level level, Vec3 blade) {
        if (level == null || blade == null) return null;
        // Each step falls through on null or on any error, so one failing lookup never blocks the
        // next.
        StabilizerControllerBlockEntity controller = at(level, blade);
        if (controller != null) {
            try {
                UUID recorded = ControllerTracker.controllerSubLevelId(controller);
                if (recorded != null) return recorded;
            } catch (Throwable ignored) {
            }
        }
        ConnectedDisplayBlockEntity display = displayAt(level, blade);
        if (display != null) {
            try {
                UUID owner = IffRadar.structureAt(level, Vec3.atCenterOf(display.getBlockPos()));
                if (owner != null) return owner;
            } catch (Throwable ignored) {
            }
        }
        return IffRadar.structureAt(level, blade);
    }

    /** The display whose radar origin is nearest {@code blade} in the same level, within one block, or {@code null}. */
    public static ConnectedDisplayBlockEntity displayAt(
            Level level, Vec3 blade) {
        if (level == null || blade == null) return null;
        List<ConnectedDisplayBlockEntity> all;
        synchronized (DISPLAYS) {
            all = new ArrayList<>(DISPLAYS);
        }
        ConnectedDisplayBlockEntity best = null;
        // This is a squared distance, so starting at 1.0 means within one block. A display exactly
        // one block away is not taken.
        double bestDistance = 1.0;
        for (ConnectedDisplayBlockEntity display : all) {
            try {
                Level dl = display == null ? null : display.getLevel();
                if (display == null || display.isRemoved() || dl == null) continue;
                // Displays in another dimension are skipped, even when their coordinates are
                // close.
                if (!dl.dimension().equals(level.dimension())) continue;
                double d = display.getRadarWorldOrigin().distanceToSqr(blade);
                if (d < bestDistance) { bestDistance = d; best = display; }
            } catch (Throwable ignored) {
            }
        }
        return best;
    }

    /** The controller whose radar origin is nearest {@code blade} in the same level, within one block, or {@code null}. */
    public static StabilizerControllerBlockEntity at(Level level, Vec3 blade) {
        if (level == null || blade == null) return null;
        List<StabilizerControllerBlockEntity> all;
        synchronized (SCANNED) {
            all = new ArrayList<>(SCANNED);
        }
        StabilizerControllerBlockEntity best = null;
        // Same rule as displayAt: squared distance, strictly under one block. On equal distances
        // the first one found is kept, in the weak set's unordered iteration.
        double bestDistanceSqr = 1.0;
        for (StabilizerControllerBlockEntity controller : all) {
            try {
                Level cl = controller.getLevel();
                if (controller == null || controller.isRemoved() || cl == null) continue;
                if (!cl.dimension().equals(level.dimension())) continue;
                double d = controller.getRadarOrigin().distanceToSqr(blade);
                if (d < bestDistanceSqr) {
                    bestDistanceSqr = d;
                    best = controller;
                }
            } catch (Throwable ignored) {
            }
        }
        return best;
    }
}
