/*
 * Gives a maid operator her own radar picture around a turret controller, kept in her
 * MaidFireControlOperator.State. contacts() returns the cached list and calls sweep() only when
 * the scan interval has passed or the state was reset. sweep() stamps the scan tick, gathers
 * nearby sub-levels and derives each velocity from the centre remembered in localCenters on the
 * previous sweep. forget() clears that shared state so the next sweep reports zero velocities.
 */
package com.cytalix.firecontrolcompat.compat.maid;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.RadarEmitters;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A simple radar scan run for a maid operator: every sub-level within range of
 * the controller's radar origin, except those the controller itself controls,
 * reported as {@link StabilizerControllerBlockEntity.RadarContact}s with a
 * velocity measured between her own scans.
 */
final class MaidLocalRadar {
    /** Detection range from the radar origin. */
    static final double SEARCH_RANGE = 1500.0;

    /** Minimum number of ticks between two sweeps. */
    private static final int SCAN_INTERVAL_TICKS = 2;

    /**
     * Cap on contacts returned from one sweep; the closest are kept after sorting.
     */
    private static final int MAX_CONTACTS = 16;

    private MaidLocalRadar() {
    }

    /** Her own sweep, advanced at most every {@link #SCAN_INTERVAL_TICKS}. */
    static List<StabilizerControllerBlockEntity.RadarContact> contacts(
            ServerLevel level,
            StabilizerControllerBlockEntity controller,
            MaidFireControlOperator.State state,
            long gameTime
    ) {
        List<StabilizerControllerBlockEntity.RadarContact> cached = state.localContacts;
        // The sentinel is tested before the subtraction, because gameTime minus Long.MIN_VALUE
        // overflows. With the last scan at tick 100, a call at 101 returns the cache and a call at
        // 102 sweeps again.
        if (cached == null || state.localScanTick == Long.MIN_VALUE || gameTime - state.localScanTick >= SCAN_INTERVAL_TICKS) {
            // A null level caches an empty list but leaves the scan tick and remembered centres
            // untouched.
            cached = level == null ? List.of() : sweep(level, controller, state, gameTime);
            state.localContacts = cached;
        }
        return cached;
    }

    /** Drops the cached contacts and remembered positions, so the next sweep
     *  starts without velocity history. */
    static void forget(MaidFireControlOperator.State state) {
        // An empty list rather than null, so readers never see null; the sentinel tick still
        // forces a fresh sweep.
        state.localContacts = List.of();
        state.localCenters.clear();
        state.localScanTick = Long.MIN_VALUE;
    }

    private static List<StabilizerControllerBlockEntity.RadarContact> sweep(
            ServerLevel level,
            StabilizerControllerBlockEntity controller,
            MaidFireControlOperator.State state,
            long gameTime
    ) {
        // Velocity is measured across the real interval since the last sample.
        long elapsed = state.localScanTick == Long.MIN_VALUE
                ? SCAN_INTERVAL_TICKS
                : Math.max(1L, gameTime - state.localScanTick);
        // Stamped before scanning, so a sweep that throws partway still counts toward the
        // interval.
        state.localScanTick = gameTime;

        Vec3 origin = origin(controller);
        // If the lookup throws, no sub-level is excluded as her own.
        Set<UUID> own = Set.of();
        try {
            own = controller.getOwnControlledSubLevelIds();
        } catch (Throwable ignored) {
        }

        List<StabilizerControllerBlockEntity.RadarContact> contacts = new ArrayList<>();
        Map<UUID, Vec3> centers = new HashMap<>();
        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) {
                // Compared against the squared distance to the nearest point of each box, so a
                // large sub-level counts when any part of it lies within 1500 blocks.
                double rangeSqr = SEARCH_RANGE * SEARCH_RANGE;
                for (SubLevel subLevel : container.getAllSubLevels()) {
                    if (subLevel == null || subLevel.isRemoved()) {
                        continue;
                    }
                    UUID carrierId = subLevel.getUniqueId();
                    if (carrierId == null || own.contains(carrierId)) {
                        continue;
                    }
                    AABB box = StabilizerControllerBlockEntity.subLevelWorldBounds(subLevel);
                    if (box == null || !finite(box) || distanceToBoundsSqr(origin, box) > rangeSqr) {
                        continue;
                    }
                    Vec3 center = box.getCenter();
                    Vec3 previous = state.localCenters.get(carrierId);
                    // Displacement per tick: a centre moving from (0,0,0) to (6,0,0) over 2
                    // elapsed ticks gives (3,0,0); a contact not seen last sweep gets zero.
                    Vec3 velocity = previous == null ? Vec3.ZERO : center.subtract(previous).scale(1.0 / elapsed);
                    centers.put(carrierId, center);
                    contacts.add(new StabilizerControllerBlockEntity.RadarContact(
                            carrierId, center, velocity, box, Set.of(carrierId)));
                }
            }
        } catch (Throwable ignored) {
        }

        // Positions are remembered for every contact seen this sweep, before
        // the list is trimmed to the closest ones.
        state.localCenters.clear();
        // Replacing the whole map drops history for anything not seen this sweep, while contacts
        // trimmed below still keep theirs.
        state.localCenters.putAll(centers);

        if (contacts.size() > 1) {
            // Ranked by centre distance, not by the box distance used for the range check.
            contacts.sort(Comparator.comparingDouble(c -> c.center().distanceToSqr(origin)));
        }
        if (contacts.size() > MAX_CONTACTS) {
            // subList is a view of the full list, so it is copied before the rest is discarded.
            contacts = new ArrayList<>(contacts.subList(0, MAX_CONTACTS));
        }
        RadarEmitters.rememberScan(controller, gameTime);
        // An unmodifiable copy, since the same list is cached and handed out until the next sweep.
        return List.copyOf(contacts);
    }

    /**
     * Falls back from the radar origin, to the controller block's centre, to the world origin.
     */
    private static Vec3 origin(StabilizerControllerBlockEntity controller) {
        if (controller != null) {
            try {
                Vec3 radar = controller.getRadarOrigin();
                if (radar != null) {
                    return radar;
                }
            } catch (Throwable ignored) {
            }
            try {
                return Vec3.atCenterOf(controller.getBlockPos());
            } catch (Throwable ignored) {
            }
        }
        return Vec3.ZERO;
    }

    private static boolean finite(AABB box) {
        return Double.isFinite(box.minX) && Double.isFinite(box.minY) && Double.isFinite(box.minZ)
                && Double.isFinite(box.maxX) && Double.isFinite(box.maxY) && Double.isFinite(box.maxZ);
    }

    /**
     * Clamps the point into the box on each axis to find the nearest box point, giving zero inside
     * the box; (0,0,0) against x 10..20, y and z -5..5 clamps to (10,0,0), squared distance 100.
     */
    private static double distanceToBoundsSqr(Vec3 p, AABB b) {
        return p.distanceToSqr(
                Math.max(b.minX, Math.min(b.maxX, p.x)),
                Math.max(b.minY, Math.min(b.maxY, p.y)),
                Math.max(b.minZ, Math.min(b.maxZ, p.z)));
    }
}
