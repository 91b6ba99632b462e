/*
 * Keeps a server-side table of laser spots, one per laser code, and answers which code or spot
 * applies near a point or to a rack. serverTick walks every loaded stabilizer controller that has
 * pod view on. It takes the controller's guidance target, or else marches along its desired aim to
 * the first solid block, marks the spot blocked when the pod camera cannot see it, and stores it
 * under the controller's code. Spots that are not repainted expire a few ticks later, so find,
 * painting, paintingFrom, current and describe see only recently painted targets. The table is
 * static and shared: serverTick fills it and the query methods read it.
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

    /**
     * Persistent-data key read on a controller; a positive int stored under it replaces the
     * position-derived code in codeFor.
     */
    public static final String CODE_OVERRIDE_KEY = "fclasercode";

    /**
     * Diagnostic logger for pod camera placement, rate-limited across all controllers because
     * lastReport is a single static field.
     */
    static final class PodCameraProbe {
        private static final long INTERVAL_TICKS = 100L;
        /**
         * Game time of the last logged probe. Because it starts at 0, nothing is logged before
         * game time 100, and after that at most one line is logged per 100 ticks, whichever
         * controller calls.
         */
        private static long lastReport;

        private PodCameraProbe() {}

        /**
         * Logs the camera position relative to the controller block center, that offset turned
         * into the block's local forward/right/up frame by PodCameraOffset.local, and the desired
         * aim as yaw and pitch in degrees. Runtime and linkage errors are swallowed so a logging
         * failure does not interrupt serverTick.
         */
        static void report(StabilizerControllerBlockEntity controller, Vec3 camera) {
            try {
                if (camera == null || controller.getLevel() == null) return;
                long now = controller.getLevel().getGameTime();
                if (now - lastReport < INTERVAL_TICKS) return;
                lastReport = now;

                BlockPos block = controller.getBlockPos();
                Vec3 blockCenter = Vec3.atCenterOf(block);
                Vec3 relative = camera.subtract(blockCenter);
                Vec3 aim = controller.getPodDesiredWorldDirection();
                // Yaw is atan2(-x, z) and pitch is atan2(-y, horizontal length): a direction of
                // (0, 0, 1) gives yaw 0 and pitch 0, and straight down, (0, -1, 0), gives pitch
                // 90.
                String aimText = aim == null ? "none"
                        : String.format(Locale.ROOT, "yaw=%.1f pitch=%.1f",
                        Math.toDegrees(Math.atan2(-aim.x, aim.z)),
                        Math.toDegrees(Math.atan2(-aim.y,
                                Math.hypot(aim.x, aim.z))));
                Vec3 local = PodCameraOffset.local(relative, controller.getBlockState());

                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] pod camera probe block={} state={} center=({},{},{}) "
                        + "camera=({},{},{}) offset=({},{},{}) local(forward,right,up)=({},{},{}) "
                        + "podOwnLook={} config={} spin={} level={}",
                        block, controller.getBlockState(),
                        blockCenter.x, blockCenter.y, blockCenter.z,
                        camera.x, camera.y, camera.z,
                        relative.x, relative.y, relative.z,
                        local.x, local.y, local.z,
                        aimText, PodCameraOffset.offset(), PodCameraOffset.spin(),
                        controller.getLevel().dimension().location());
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /**
     * One painted target. code is the laser code, stamp is the game tick it was last painted, and
     * blocked records whether the camera's view to it was obstructed then. level is the
     * controller's level when that is a ServerLevel, otherwise null.
     */
    public record Spot(int code, Vec3 position, long stamp, boolean blocked, ServerLevel level) {}

    /**
     * A positive override in persistent data wins. Zero or negative falls through to codeOf on the
     * block position, as does an error while reading the override, and a null controller yields 0.
     */
    public static int codeFor(StabilizerControllerBlockEntity controller) {
        if (controller == null) return 0;
        try {
            int override = controller.getPersistentData().getInt(CODE_OVERRIDE_KEY);
            if (override > 0) return override;
        } catch (RuntimeException | LinkageError ignored) {
        }
        return codeOf(controller.getBlockPos());
    }

    /**
     * Returns the loaded controller in the same dimension whose block center or sub-level world
     * center is nearest pos, strictly inside maxRange, or null when none qualifies. Both anchors
     * are measured and the nearer one counts; a null sub-level center is ignored, and a controller
     * that throws during the check is skipped.
     */
    public static StabilizerControllerBlockEntity nearestController(Level level, Vec3 pos, double maxRange) {
        if (level == null || pos == null) return null;
        // Squared distances avoid square roots; starting from maxRange squared means a controller
        // exactly at maxRange is not chosen.
        double best = maxRange * maxRange;
        StabilizerControllerBlockEntity chosen = null;
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            try {
                if (controller == null || controller.isRemoved()) continue;
                Level ctrlLevel = controller.getLevel();
                if (ctrlLevel == null || ctrlLevel.dimension() != level.dimension()) continue;
                for (Vec3 anchor : new Vec3[] {
                        Vec3.atCenterOf(controller.getBlockPos()),
                        SubLevelPositions.worldCenter(level, controller.getBlockPos()) }) {
                    if (anchor == null) continue;
                    double dSq = anchor.distanceToSqr(pos);
                    if (dSq < best) {
                        best = dSq;
                        chosen = controller;
                    }
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        return chosen;
    }

    /**
     * Keyed by laser code, so two controllers sharing a code overwrite each other within a pass
     * and the one iterated later wins.
     */
    private static final Map<Integer, Spot> SPOTS = new HashMap<>();
    /**
     * A spot that was not repainted survives while its age is at most this many ticks. Passes run
     * on even ticks, so a spot stamped at 100 is still present at 110 and removed at 112.
     */
    private static final long STALE_TICKS = 10L;

    private static final double SAMPLE_STEP = 0.5;

    /**
     * Last game tick processed; Long.MIN_VALUE lets the first call through, and repeated calls for
     * the same tick are ignored.
     */
    private static long lastPass = Long.MIN_VALUE;

    /**
     * Farthest distance in blocks that longRangeSpot marches from the camera, sampling every
     * LONG_SPOT_STEP blocks.
     */
    private static final double LONG_SPOT_RANGE = 1600.0;
    private static final double LONG_SPOT_STEP = 1.0;

    private LaserSpots() {}

    // Refreshes the painted spots on every even game tick.
    public static void serverTick(long gameTime) {
        if (gameTime == lastPass || gameTime % 2 != 0) return;
        lastPass = gameTime;

        // Codes painted in this pass, used in the cleanup below so that only codes missing from
        // this pass can expire.
        Set<Integer> painted = new HashSet<>();
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            // Each controller is wrapped on its own, so one that throws is skipped without
            // stopping the pass.
            try {
                if (controller == null || controller.isRemoved()) continue;
                if (controller.getLevel() == null) continue;
                if (!controller.isPodViewEnabled()) continue;

                Vec3 target = controller.getPodGuidanceTarget();
                // With no guidance target, falls back to the first solid block along the pod's
                // aim. Non-finite targets are dropped so NaN or infinite positions never enter the
                // table.
                if (target == null) target = longRangeSpot(controller);
                if (target == null || !finite(target)) continue;

                int code = codeFor(controller);
                Vec3 camera = controller.getPodCameraPosition();
                PodCameraProbe.report(controller, camera);
                // With no camera position the spot counts as unblocked; otherwise
                // LaserSeeker.lineOfSight samples the blocks between camera and target.
                boolean blocked = camera != null
                        && !LaserSeeker.lineOfSight(controller.getLevel(), camera, target);
                SPOTS.put(code, new Spot(code, target, gameTime, blocked,
                        controller.getLevel() instanceof ServerLevel sl ? sl : null));
                painted.add(code);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }

        // Drops spots whose code was not painted this pass and whose last stamp is more than
        // STALE_TICKS old. A controller that stops painting leaves its spot in place for a few
        // ticks before it disappears.
        SPOTS.entrySet().removeIf(entry ->
                !painted.contains(entry.getKey()) && gameTime - entry.getValue().stamp() > STALE_TICKS);
    }

    /**
     * Returns the nearest spot within maxRange of shooter. The search is restricted to code when
     * code is positive and open to any code when it is 0 or less, and blocked spots are included.
     * The result is null when shooter is null or nothing is in range.
     */
    public static Spot find(int code, Vec3 shooter, double maxRange) {
        if (shooter == null) return null;
        Spot best = null;
        double bestDist = Double.MAX_VALUE;
        for (Spot spot : SPOTS.values()) {
            if (code > 0 && spot.code() != code) continue;
            double d = spot.position().distanceTo(shooter);
            if (d > maxRange) continue;
            // Only a strictly shorter distance replaces the current best, so of two spots at equal
            // distance the one iterated first is kept.
            if (!(d >= bestDist)) {
                bestDist = d;
                best = spot;
            }
        }
        return best;
    }

    // Laser code derived from the controller's block position, in 1..9999.
    public static int codeOf(BlockPos controllerPos) {
        if (controllerPos == null) return 0;
        // floorMod keeps the remainder in 0..9998 even for negative packed positions, and the +1
        // leaves 0 free to mean no code: a packed value of 9999 gives 1, and -1 gives 9999.
        return (int) (Math.floorMod(controllerPos.asLong(), 9999L) + 1);
    }

    // Returns 0 when controllers with more than one code are found within the radius.
    public static int codeNear(Level level, Vec3 pos, double radius) {
        if (level == null || pos == null || radius <= 0.0) return 0;
        double best = radius * radius;
        int code = 0;
        Set<Integer> nearbyCodes = new HashSet<>();
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            try {
                if (controller == null || controller.isRemoved()) continue;
                if (controller.getLevel() == null
                        || controller.getLevel().dimension() != level.dimension()) continue;
                for (Vec3 anchor : new Vec3[] {
                        Vec3.atCenterOf(controller.getBlockPos()),
                        SubLevelPositions.worldCenter(level, controller.getBlockPos()) }) {
                    if (anchor == null) continue;
                    double dSq = anchor.distanceToSqr(pos);
                    if (dSq < best) {
                        best = dSq;
                        code = codeFor(controller);
                    }
                    if (dSq < radius * radius) nearbyCodes.add(codeFor(controller));
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        if (nearbyCodes.size() > 1) return 0;
        return code;
    }

    /**
     * Returns the code of the first controller that lists this rack, matched by exact position or
     * by ref.matches. The controller's override wins, as for the spots it paints.
     */
    public static int codeForRack(Level level, BlockPos rackPos) {
        if (level == null || rackPos == null) return 0;
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            try {
                if (controller == null || controller.isRemoved()) continue;
                if (controller.getLevel() == null) continue;
                for (BindingRef ref : controller.getAircraftMissileRacks()) {
                    if (ref == null) continue;
                    // matches is given the caller's level here, whereas paintingFrom passes the
                    // controller's own level.
                    if (!ref.pos().equals(rackPos) && !ref.matches(level, rackPos)) continue;
                    return codeFor(controller);
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        return 0;
    }

    public static String describe() {
        if (SPOTS.isEmpty()) return "-";
        StringBuilder out = new StringBuilder();
        for (Spot spot : SPOTS.values()) {
            if (out.length() > 0) out.append(',');
            out.append(spot.code()).append(spot.blocked() ? "(blocked)" : "").append('@')
                    .append(spot.position().x).append('/').append(spot.position().y)
                    .append('/').append(spot.position().z);
        }
        return out.toString();
    }

    /**
     * Marches from the pod camera along the normalized desired direction, starting 4 blocks out
     * and stepping one block at a time up to LONG_SPOT_RANGE. It returns the first sample point
     * that falls inside a non-air block with a collision shape. Unloaded cells are skipped rather
     * than ending the march; null inputs, a near-zero direction, no hit or any error give null.
     */
    private static Vec3 longRangeSpot(StabilizerControllerBlockEntity controller) {
        try {
            Level level = controller.getLevel();
            Vec3 origin = controller.getPodCameraPosition();
            Vec3 dir = controller.getPodDesiredWorldDirection();
            if (level == null || origin == null || dir == null) return null;
            // A squared length under 1e-8, which is a length under 1e-4, counts as no aim and ends
            // the search.
            if (dir.lengthSqr() < 1.0e-8) return null;
            dir = dir.normalize();

            for (double t = 4.0; t <= LONG_SPOT_RANGE; t += LONG_SPOT_STEP) {
                Vec3 sample = origin.add(dir.scale(t));
                BlockPos cell = BlockPos.containing(sample);
                if (!level.isLoaded(cell)) continue;
                BlockState state = level.getBlockState(cell);
                if (!state.isAir() && !state.getCollisionShape(level, cell).isEmpty()) {
                    return sample;
                }
            }
            return null;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Returns an unmodifiable snapshot, so callers can iterate it while later passes of serverTick
     * change the table.
     */
    public static Collection<Spot> current() {
        return List.copyOf(SPOTS.values());
    }

    /**
     * True whenever any spot is stored, blocked or not.
     */
    public static boolean anyPainting() {
        return !SPOTS.isEmpty();
    }

    /**
     * Only unblocked spots count. A laserCode of 0 or less accepts any unblocked spot; otherwise
     * the code must match exactly.
     */
    public static boolean painting(int laserCode) {
        for (Spot spot : SPOTS.values()) {
            if (spot.blocked()) continue;
            if (laserCode <= 0 || spot.code() == laserCode) return true;
        }
        return false;
    }

    /**
     * False when no loaded controller lists the rack, or when the listing controller's code has no
     * unblocked spot.
     */
    public static boolean paintingFrom(BlockPos rackPos) {
        // The code is that of the first loaded controller that lists this rack.
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            try {
                if (controller == null || controller.isRemoved()) continue;
                if (controller.getLevel() == null) continue;
                for (BindingRef ref : controller.getAircraftMissileRacks()) {
                    if (ref == null) continue;
                    if (!ref.pos().equals(rackPos) && !ref.matches(controller.getLevel(), rackPos)) continue;
                    return painting(codeFor(controller));
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        return false;
    }

    /**
     * Rejects null and any NaN or infinite coordinate.
     */
    private static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
}
