/*
 * Keeps a server-side table of laser spots keyed by laser code and answers missile and rack
 * queries against it. The table is rebuilt from every loaded stabilizer controller that has pod
 * view enabled. serverTick runs on even game ticks: it takes each pod's guidance target, or else
 * the first solid block along its aim, records whether the camera has line of sight to it, and
 * drops entries left unpainted for more than STALE_TICKS. Queries such as find, spotFor, painting
 * and isAirborne read only that table, so they find nothing until a pass has run. A code of zero
 * or less is a wildcard in every query that takes a code. Codes come from codeFor, which prefers
 * an override in the controller's persistent data over a value hashed from the block position.
 */
package com.cytalix.firecontrolcompat.laser;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.PodCameraOffset;
import com.cytalix.firecontrolcompat.SubLevelPositions;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class LaserSpots {
    public static final String CODE_OVERRIDE_KEY = "fclasercode";

    static final class PodCameraProbe {
        /**
         * This is shared by all controllers, so at most one probe line is logged per 100 game
         * ticks across all of them. Nothing is logged while game time is below 100, because
         * lastReport starts at 0.
         */
        private static final long INTERVAL_TICKS = 100L;
        private static long lastReport;

        private PodCameraProbe() {
        }

        /**
         * Logs the camera position relative to the controller's block center, in world axes and in
         * local forward/right/up axes, alongside PodCameraOffset's offset and spin values.
         */
        static void report(final StabilizerControllerBlockEntity controller, final Vec3 camera) {
            try {
                if (camera == null || controller.getLevel() == null) {
                    return;
                }
                final long time = controller.getLevel().getGameTime();
                if (time - lastReport < INTERVAL_TICKS) {
                    return;
                }
                lastReport = time;

                final BlockPos controllerPos = controller.getBlockPos();
                final Vec3 block = Vec3.atCenterOf(controllerPos);
                final Vec3 offset = camera.subtract(block);

                final Vec3 podAim = controller.getPodDesiredWorldDirection();
                // Yaw is atan2(-x, z) and pitch is atan2(-y, horizontal length). An aim of (0,0,1)
                // gives yaw 0 and pitch 0, (-1,0,0) gives yaw 90, and (0,1,1) gives pitch -45, so
                // looking upward is negative.
                final String aim = podAim == null
                    ? "none"
                    : String.format(
                        Locale.ROOT,
                        "yaw=%.1f pitch=%.1f",
                        Math.toDegrees(Math.atan2(-podAim.x, podAim.z)),
                        Math.toDegrees(Math.atan2(-podAim.y, Math.hypot(podAim.x, podAim.z)))
                    );

                final Vec3 local = PodCameraOffset.local(
                    offset,
                    controller.getBlockState()
                );
                FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] pod camera probe "
                        + "block={} "
                        + "state={} "
                        + "center=({},{},{}) "
                        + "camera=({},{},{}) "
                        + "offset=({},{},{}) "
                        + "local(forward,right,up)=({},{},{}) "
                        + "podOwnLook={} "
                        + "config={} "
                        + "spin={} "
                        + "level={}",
                    controllerPos,
                    controller.getBlockState(),
                    block.x,
                    block.y,
                    block.z,
                    camera.x,
                    camera.y,
                    camera.z,
                    offset.x,
                    offset.y,
                    offset.z,
                    local.x,
                    local.y,
                    local.z,
                    aim,
                    PodCameraOffset.offset(),
                    PodCameraOffset.spin(),
                    controller.getLevel().dimension().location()
                );
            } catch (final RuntimeException | LinkageError ignored) {
                // Diagnostics must never affect the caller.
            }
        }
    }

    // One painted laser spot. level is the server level of the painting controller; airborne is
    // set when the pod has aircraft missile racks bound or runs in aircraft radar mode.
    public record Spot(int code, Vec3 position, long stamp, boolean blocked, ServerLevel level, boolean airborne) {
    }

    /**
     * True if any spot with a matching code, or any spot at all for a code of zero or less, comes
     * from an airborne pod; blocked spots count too.
     */
    public static boolean isAirborne(final int code) {
        for (final Spot spot : SPOTS.values()) {
            if (code > 0 && spot.code() != code || !spot.airborne()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * With a wildcard code, the spot returned follows HashMap iteration order, which is
     * unspecified.
     */
    public static Spot spotFor(final int code) {
        for (final Spot spot : SPOTS.values()) {
            if (code > 0 && spot.code() != code) {
                continue;
            }
            return spot;
        }
        return null;
    }

    /**
     * Holds the latest spot per code. Two controllers sharing a code overwrite each other, and the
     * one later in loadedControllers order wins within a pass.
     */
    private static final Map<Integer, Spot> SPOTS = new HashMap<>();
    private static final long STALE_TICKS = 10;
    private static final double SAMPLE_STEP = 0.5;
    /**
     * Starting at Long.MIN_VALUE makes the first even tick always run a pass.
     */
    private static long lastPass = Long.MIN_VALUE;
    private static final double LONG_SPOT_RANGE = 1600.0;
    private static final double LONG_SPOT_STEP = 1.0;

    private LaserSpots() {
    }

    /**
     * The equality check makes repeated calls within one tick do a single pass. The parity check
     * limits passes to even ticks, including negative even values, since % keeps the sign.
     */
    public static void serverTick(final long now) {
        if (now == lastPass || now % 2 != 0) {
            return;
        }
        lastPass = now;

        final Set<Integer> painted = new HashSet<>();
        for (final StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            // Each controller is isolated, so an exception or linkage error from one skips only
            // that controller for this pass.
            try {
                if (controller == null
                    || controller.isRemoved()
                    || controller.getLevel() == null
                    || !controller.isPodViewEnabled()
                ) {
                    continue;
                }
                // Use the pod's guidance target, or else the first solid block along its aim.
                Vec3 spot = controller.getPodGuidanceTarget();
                if (spot == null) {
                    spot = longRangeSpot(controller);
                }
                if (spot == null || !finite(spot)) {
                    continue;
                }
                final int code = codeFor(controller);
                final Vec3 eye = controller.getPodCameraPosition();
                PodCameraProbe.report(controller, eye);
                // A null camera position counts as unblocked rather than skipping the spot.
                final boolean blocked = eye != null && !LaserSeeker.lineOfSight(
                    controller.getLevel(),
                    eye,
                    spot
                );
                // Replaces any older spot under this code with a fresh stamp; a level that is not
                // a ServerLevel is stored as null.
                SPOTS.put(
                    code,
                    new Spot(
                        code,
                        spot,
                        now,
                        blocked,
                        controller.getLevel() instanceof final ServerLevel serverLevel
                            ? serverLevel
                            : null,
                        podIsAirborne(controller)
                    )
                );
                painted.add(code);
            } catch (final RuntimeException | LinkageError ignored) {
            }
        }
        // A spot is removed only once it is both unpainted this pass and more than 10 ticks old. A
        // spot painted at tick 100 and then lost is kept on the passes at 102 through 110 and
        // removed at 112.
        SPOTS.entrySet()
            .removeIf(entry -> !painted.contains(entry.getKey()) && now - entry.getValue().stamp() > STALE_TICKS);
    }

    /**
     * Finds the nearest spot for the code, or for any code if code is zero or less; a distance
     * exactly equal to range still qualifies. Ties keep the spot met first, and blocked spots are
     * returned too.
     */
    public static Spot find(final int code, final Vec3 origin, final double range) {
        if (origin == null) {
            return null;
        }
        Spot best = null;
        double closest = Double.MAX_VALUE;
        for (final Spot spot : SPOTS.values()) {
            if (code > 0 && spot.code() != code) {
                continue;
            }
            final double distance = spot.position().distanceTo(origin);
            if (distance > range || distance >= closest) {
                continue;
            }
            closest = distance;
            best = spot;
        }
        return best;
    }

    /**
     * Hashes the packed block position into 1..9999. floorMod keeps negative packed values in
     * range, so asLong 0 gives 1 and asLong -1 gives 9999. Different positions can share a code,
     * and a null position gives 0, the wildcard.
     */
    public static int codeOf(final BlockPos controller) {
        if (controller == null) {
            return 0;
        }
        return 1 + (int) Math.floorMod(controller.asLong(), 9999L);
    }

    /**
     * Picks the code of the controller, in the missile's dimension, whose block center or
     * sub-level world center lies closest to point and strictly within range. Returns 0 when none
     * qualifies.
     */
    public static int codeNear(
        final Level missileLevel,
        final Vec3 point,
        final double range
    ) {
        if (missileLevel == null || point == null || range <= 0.0) {
            return 0;
        }
        int code = 0;
        double closest = range * range;
        final Set<Integer> candidates = new HashSet<>();
        for (final StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            try {
                if (
                    controller == null
                        || controller.isRemoved()
                        || controller.getLevel() == null
                        || controller.getLevel().dimension() != missileLevel.dimension()
                ) {
                    continue;
                }
                // Both the raw block-position center and the world center from SubLevelPositions
                // are tried, and a null center is skipped below.
                final Vec3[] centers = {
                    Vec3.atCenterOf(controller.getBlockPos()),
                    SubLevelPositions.worldCenter(
                        missileLevel,
                        controller.getBlockPos()
                    )
                };
                for (final Vec3 center : centers) {
                    if (center == null) {
                        continue;
                    }
                    final double distance = center.distanceToSqr(point);
                    if (distance < closest) {
                        closest = distance;
                        code = codeFor(controller);
                    }
                    // Only codes whose center is strictly within range are candidates, so more than
                    // one distinct code within range yields 0 below.
                    if (distance < range * range) {
                        candidates.add(codeFor(controller));
                    }
                }
            } catch (final RuntimeException | LinkageError ignored) {
            }
        }
        // With range 8, controllers at 3 and 5 blocks give two candidates, so the result is 0.
        // With range 4 only the nearer one counts and its code is returned. Two centers of one
        // controller, or two controllers with the same code, add only one entry, since the set
        // holds distinct codes.
        if (candidates.size() > 1) {
            return 0;
        }
        return code;
    }

    /**
     * Returns the code of the first loaded controller that has this rack bound for aircraft
     * missiles, matched by exact position or by BindingRef.matches, and 0 if none has it.
     */
    public static int codeForRack(final Level level, final BlockPos rack) {
        if (level == null || rack == null) {
            return 0;
        }
        for (final StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            try {
                if (controller == null || controller.isRemoved() || controller.getLevel() == null) {
                    continue;
                }
                for (final BindingRef bound : controller.getAircraftMissileRacks()) {
                    if (bound != null && (bound.pos().equals(rack) || bound.matches(level, rack))) {
                        return codeFor(controller);
                    }
                }
            } catch (final RuntimeException | LinkageError ignored) {
            }
        }
        return 0;
    }

    public static String describe() {
        if (SPOTS.isEmpty()) {
            return "-";
        }
        final StringBuilder out = new StringBuilder();
        for (final Spot spot : SPOTS.values()) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(spot.code())
                .append(spot.blocked() ? "(blocked)" : "")
                .append(spot.airborne() ? "(air)" : "(ground)")
                .append('@')
                .append(spot.position().x)
                .append('/')
                .append(spot.position().y)
                .append('/')
                .append(spot.position().z);
        }
        return out.toString();
    }

    // Steps along the pod's aim and returns the first loaded block with a collision shape.
    private static Vec3 longRangeSpot(final StabilizerControllerBlockEntity controller) {
        try {
            final Level level = controller.getLevel();
            final Vec3 eye = controller.getPodCameraPosition();
            final Vec3 aim = controller.getPodDesiredWorldDirection();
            if (level == null || eye == null || aim == null || aim.lengthSqr() < 1.0E-8) {
                return null;
            }
            final Vec3 direction = aim.normalize();
            // The march starts 4 blocks out and steps 1 block at a time up to 1600, so it takes at
            // most 1597 samples. The returned point is the sample itself, up to one step inside
            // the hit block, not a face or a block center.
            for (double d = 4.0; d <= LONG_SPOT_RANGE; d += LONG_SPOT_STEP) {
                final Vec3 sample = eye.add(direction.scale(d));
                final BlockPos at = BlockPos.containing(sample);
                // Unloaded samples are skipped rather than treated as hits, so the march continues
                // past unloaded chunks.
                if (!level.isLoaded(at)) {
                    continue;
                }
                final BlockState state = level.getBlockState(at);
                if (!state.isAir() && !state.getCollisionShape(level, at).isEmpty()) {
                    return sample;
                }
            }
        } catch (final RuntimeException | LinkageError ignored) {
        }
        return null;
    }

    /**
     * Returns an unmodifiable snapshot: callers cannot change the table, and later passes do not
     * change what they hold.
     */
    public static Collection<Spot> current() {
        return List.copyOf(SPOTS.values());
    }

    public static boolean anyPainting() {
        // Counts blocked spots too, unlike painting.
        return !SPOTS.isEmpty();
    }

    /**
     * True if any unblocked spot matches the code, or if any unblocked spot exists at all for a
     * code of zero or less.
     */
    public static boolean painting(final int code) {
        for (final Spot spot : SPOTS.values()) {
            if (spot.blocked()) {
                continue;
            }
            if (code <= 0 || spot.code() == code) {
                return true;
            }
        }
        return false;
    }

    public static boolean paintingFrom(final BlockPos controller) {
        return painting(codeOf(controller));
    }

    /**
     * True when the controller has aircraft missile racks bound, and otherwise when it is in
     * aircraft radar mode. Each lookup is guarded separately, so a failure in the rack lookup
     * still lets radar mode decide.
     */
    public static boolean podIsAirborne(final StabilizerControllerBlockEntity controller) {
        if (controller == null) {
            return false;
        }
        try {
            if (!controller.getAircraftMissileRacks().isEmpty()) {
                return true;
            }
        } catch (final RuntimeException | LinkageError ignored) {
        }
        try {
            return controller.isAircraftRadarMode();
        } catch (final RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Runs the same two-center distance search as codeNear but returns the closest controller
     * itself, with no ambiguity check. Returns null if nothing lies strictly within range.
     */
    public static StabilizerControllerBlockEntity nearestController(
        final Level level,
        final Vec3 point,
        final double range
    ) {
        if (level == null || point == null) {
            return null;
        }
        StabilizerControllerBlockEntity best = null;
        double closest = range * range;
        for (final StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            try {
                if (
                    controller == null
                        || controller.isRemoved()
                        || controller.getLevel() == null
                        || controller.getLevel().dimension() != level.dimension()
                ) {
                    continue;
                }
                final Vec3[] centers = {
                    Vec3.atCenterOf(controller.getBlockPos()),
                    SubLevelPositions.worldCenter(level, controller.getBlockPos())
                };
                for (final Vec3 center : centers) {
                    if (center == null) {
                        continue;
                    }
                    final double distance = center.distanceToSqr(point);
                    if (!(distance < closest)) {
                        continue;
                    }
                    closest = distance;
                    best = controller;
                }
            } catch (final RuntimeException | LinkageError ignored) {
            }
        }
        return best;
    }

    /**
     * A positive override under fclasercode wins. CompoundTag.getInt reads a missing key as 0, so
     * zero, negative or absent values fall back to codeOf.
     */
    public static int codeFor(final StabilizerControllerBlockEntity controller) {
        if (controller == null) {
            return 0;
        }
        try {
            final int override = controller.getPersistentData()
                .getInt(CODE_OVERRIDE_KEY);
            if (override > 0) {
                return override;
            }
        } catch (final RuntimeException | LinkageError ignored) {
        }
        return codeOf(controller.getBlockPos());
    }

    /**
     * Rejects NaN or infinite guidance targets. A NaN spot would otherwise be stored and picked by
     * find, since NaN distances fail every comparison there.
     */
    private static boolean finite(final Vec3 point) {
        return point != null
            && Double.isFinite(point.x)
            && Double.isFinite(point.y)
            && Double.isFinite(point.z);
    }
}
