/*
 * Scans for nearby sub-levels and caches the result in the operator's state, so repeated calls
 * within a few ticks reuse one scan. Each sweep records every contact's bounds centre, and the
 * next sweep turns the centre change into a per-tick velocity by dividing by the ticks elapsed.
 * The state fields localContacts, localCenters and localScanTick are shared between contacts,
 * sweep and forget, and forget resets all three.
 */
package com.cytalix.firecontrolcompat.compat.maid;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity.RadarContact;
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
 * Local contact list for maid fire control: sub-levels within
 * {@link #SEARCH_RANGE} of the turret's radar origin, excluding the turret's
 * own, nearest first and capped at {@link #MAX_CONTACTS}.
 */
final class MaidLocalRadar {
    /** Search radius in blocks around the radar origin. */
    static final double SEARCH_RANGE = 1500.0;
    /**
     * Ticks between rescans while the last scan found a contact; the idle value applies when it
     * found none.
     */
    private static final int SCAN_INTERVAL_TICKS = 2;
    private static final int IDLE_SCAN_INTERVAL_TICKS = 10;
    private static final int MAX_CONTACTS = 16;
    private MaidLocalRadar() {}

    /**
     * For example, a scan at tick 100 with contacts is reused at 101 and redone at 102; an empty
     * scan is reused until 110.
     */
    static List<RadarContact> contacts(ServerLevel level, StabilizerControllerBlockEntity turret,
                                       MaidFireControlOperator.State state, long gameTime) {
        List<RadarContact> cached = state.localContacts;
        int refreshInterval = cached != null && !cached.isEmpty()
                ? SCAN_INTERVAL_TICKS : IDLE_SCAN_INTERVAL_TICKS;
        // The sentinel is tested first because gameTime minus Long.MIN_VALUE overflows to a
        // negative value and would pass the age check.
        if (cached != null && state.localScanTick != Long.MIN_VALUE
                && gameTime - state.localScanTick < refreshInterval)
            return cached;
        List<RadarContact> scanned = level == null ? List.of()
                : sweep(level, turret, state, gameTime);
        state.localContacts = scanned;
        return scanned;
    }

    /**
     * An empty list plus the sentinel tick forces the next call to sweep, and the cleared centres
     * restart every velocity at zero.
     */
    static void forget(MaidFireControlOperator.State state) {
        state.localContacts = List.of();
        state.localCenters.clear();
        state.localScanTick = Long.MIN_VALUE;
    }

    private static List<RadarContact> sweep(ServerLevel level, StabilizerControllerBlockEntity turret,
                                            MaidFireControlOperator.State state, long gameTime) {
        // For example, centres sampled at ticks 100 and 110 give a delta of 10, so a move from x=0
        // to x=5 becomes 0.5 blocks per tick.
        long sampleDelta = state.localScanTick == Long.MIN_VALUE ? 2L
                : Math.max(1L, gameTime - state.localScanTick);
        state.localScanTick = gameTime;
        Vec3 origin = origin(turret);
        // If the lookup throws, the empty set stays and no sub-level is excluded.
        Set<UUID> own = Set.of();
        try {
            own = turret.getOwnControlledSubLevelIds();
        } catch (Throwable ignored) {
        }
        List<RadarContact> contacts = new ArrayList<>();
        Map<UUID, Vec3> sampledCenters = new HashMap<>();
        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) {
                double maxDistanceSqr = SEARCH_RANGE * SEARCH_RANGE;
                for (SubLevel subLevel : container.getAllSubLevels()) {
                    if (subLevel == null || subLevel.isRemoved()) continue;
                    UUID id = subLevel.getUniqueId();
                    if (id == null || own.contains(id)) continue;
                    AABB bounds = StabilizerControllerBlockEntity.subLevelWorldBounds(subLevel);
                    if (bounds == null || !finite(bounds)) continue;
                    // The distance is measured to the nearest point of the box, so a box spanning
                    // x 1450 to 1650 passes even though its centre lies at 1550.
                    if (distanceToBoundsSqr(origin, bounds) > maxDistanceSqr) continue;
                    Vec3 center = bounds.getCenter();
                    Vec3 previousCenter = state.localCenters.get(id);
                    Vec3 velocity = previousCenter == null ? Vec3.ZERO
                            : center.subtract(previousCenter).scale(1.0 / sampleDelta);
                    sampledCenters.put(id, center);
                    contacts.add(new RadarContact(id, center, velocity, bounds, Set.of(id)));
                }
            }
        } catch (Throwable ignored) {
        }
        // Replacing rather than merging drops unseen ids, so a sub-level that returns starts again
        // at zero velocity.
        state.localCenters.clear();
        state.localCenters.putAll(sampledCenters);
        if (contacts.size() > 1)
            contacts.sort(Comparator.comparingDouble(c -> c.center().distanceToSqr(origin)));
        if (contacts.size() > MAX_CONTACTS)
            contacts = new ArrayList<>(contacts.subList(0, MAX_CONTACTS));
        RadarEmitters.rememberScan(turret, gameTime);
        // The unmodifiable copy is both returned and cached.
        return List.copyOf(contacts);
    }

    /**
     * Falls back from the radar origin to the block centre, and then to the world origin.
     */
    private static Vec3 origin(StabilizerControllerBlockEntity turret) {
        if (turret != null) {
            try {
                Vec3 origin = turret.getRadarOrigin();
                if (origin != null) return origin;
            } catch (Throwable ignored) {
            }
            try {
                return Vec3.atCenterOf(turret.getBlockPos());
            } catch (Throwable ignored) {
            }
        }
        return Vec3.ZERO;
    }

    private static boolean finite(AABB bounds) {
        return Double.isFinite(bounds.minX) && Double.isFinite(bounds.minY)
                && Double.isFinite(bounds.minZ) && Double.isFinite(bounds.maxX)
                && Double.isFinite(bounds.maxY) && Double.isFinite(bounds.maxZ);
    }

    /**
     * Clamping the point into the box gives its nearest point, so the result is zero when the
     * point is inside.
     */
    private static double distanceToBoundsSqr(Vec3 point, AABB bounds) {
        double x = Math.max(bounds.minX, Math.min(bounds.maxX, point.x));
        double y = Math.max(bounds.minY, Math.min(bounds.maxY, point.y));
        double z = Math.max(bounds.minZ, Math.min(bounds.maxZ, point.z));
        return point.distanceToSqr(x, y, z);
    }
}
