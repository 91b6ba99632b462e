/*
 * Runs a seated maid as an automatic or manual fire-control operator for the turret stabilizer she
 * is bound to, once per server tick per maid. tick finds the bound controller and either walks her
 * to a seat, stands her down when she lacks command, or calls operate. operate samples platform
 * velocity, picks a contact, steers the turret toward a lead or intercept direction, drops targets
 * the turret cannot swing onto, keeps cannon mounts firing while aligned, and releases missile
 * volleys. All timers and per-target memory live in a State per maid UUID in STATES, and aiming
 * builds on the commandedDirection left from the previous tick.
 */
package com.cytalix.firecontrolcompat.compat.maid;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.hooya.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCompat;
import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.CannonBallisticsCompat;
import com.hooya.stabilizedturret.content.controller.CannonBallisticsCompat.MovingTargetSolution;
import com.hooya.stabilizedturret.content.controller.CannonBallisticsCompat.ShotProfile;
import com.hooya.stabilizedturret.content.controller.CannonMountCompat;
import com.hooya.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.MianbaoRemoteWeaponStationCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity.RadarContact;
import com.cytalix.firecontrolcompat.BeamLeadMark;
import com.cytalix.firecontrolcompat.BeamMissileCompat;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.IffRadar;
import com.cytalix.firecontrolcompat.IrSeekerSession;
import com.cytalix.firecontrolcompat.MaidFireControlAccess;
import com.cytalix.firecontrolcompat.RadarEmitters;
import com.cytalix.firecontrolcompat.SpyglassMarkStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

final class MaidFireControlOperator {
    /**
     * Intervals and holds below are counted in game ticks, angles in degrees and ranges in blocks
     * measured from the controller's aim or radar origin.
     */
    private static final int SEAT_SCAN_INTERVAL_TICKS = 20;
    private static final int MISSILE_INTERVAL_TICKS = 100;
    private static final long GUN_HOLDOFF_TICKS = 60L;
    private static final long GUN_SILENCE_TICKS = 20L;
    private static final long ORDNANCE_GUN_SILENCE_TICKS = 4L;
    private static final int TRIGGER_INTERVAL_TICKS = 5;
    private static final long TARGET_HOLD_TICKS = 60L;
    private static final double MISSILE_AIM_TOLERANCE_DEGREES = 35.0;
    private static final double ORDNANCE_AIM_TOLERANCE_DEGREES = 60.0;
    private static final double GUN_AIM_TOLERANCE_DEGREES = 2.5;
    private static final double GUN_MAX_RANGE = 600.0;
    private static final double GUN_MAX_RANGE_STRUCTURE = 50.0;
    /**
     * Closing speeds are in blocks per second, so a gun still engages a contact that opens by up
     * to half a block per second.
     */
    private static final double CLOSING_MARGIN = 0.5;
    /**
     * Platform speed in blocks per second; samplePlatformVelocity drops any sample faster than
     * this, which is more than 10 blocks per tick.
     */
    private static final double PLATFORM_SPEED_LIMIT = 200.0;
    private static final double AIM_DEADBAND_DEGREES = 0.15;
    /**
     * Blend weight of the new aim against the previous commanded aim, so each tick moves a quarter
     * of the way toward the new direction.
     */
    private static final double AIM_FILTER = 0.25;
    private static final double AIM_MAX_STEP_DEGREES = 9.0;
    private static final double ORDNANCE_AIM_STEP_DEGREES = 15.0;
    /**
     * The aim direction is turned into a world point this far along the ray, because the
     * stabilizer takes a target point rather than a direction.
     */
    private static final double AIM_POINT_DISTANCE = 512.0;
    private static final double IDLE_SWEEP_RATE_DEGREES = 0.6;
    private static final double IDLE_SWEEP_LIMIT_DEGREES = 35.0;
    private static final double IDLE_AIM_STEP_DEGREES = 3.0;
    /**
     * Contact positions are extrapolated by at most this many ticks past the last radar scan.
     */
    private static final double RADAR_LAG_TICKS = 3.0;
    private static final double STALL_ERROR_DEGREES = 6.0;
    private static final double ORDNANCE_STALL_ERROR_DEGREES = 90.0;
    private static final double STALL_PROGRESS_DEGREES = 0.5;
    private static final long STALL_TICKS = 40L;
    private static final long UNREACHABLE_HOLD_TICKS = 100L;
    private static final long ORDNANCE_UNREACHABLE_HOLD_TICKS = 20L;
    private static final float WALK_SPEED = 0.6F;
    /**
     * Per-maid operator state keyed by maid UUID; entries are created on a maid's first tick and
     * removed by release.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /**
     * Mutable per-maid memory carried between ticks; Long.MIN_VALUE in a tick field means never or
     * not set.
     */
    static final class State {
        UUID targetId;
        /**
         * Last direction sent to the stabilizer, used as the start point for filtering and step
         * limiting; null makes the next aim jump straight to the new direction.
         */
        Vec3 commandedDirection;
        /**
         * Cannon mounts stay off until this tick after a missile volley, and lastGunFireTick gates
         * how soon a volley may follow gunfire.
         */
        long gunsColdUntilTick = Long.MIN_VALUE;
        long lastGunFireTick = Long.MIN_VALUE;
        long targetUntil = Long.MIN_VALUE;
        /**
         * Per contact, the tick from which another volley may be released at it.
         */
        final Map<UUID, Long> volleyReadyTick = new HashMap<>();
        long nextTriggerTick = Long.MIN_VALUE;
        long nextSeatScanTick = Long.MIN_VALUE;
        /**
         * Per contact, the tick until which chooseTarget skips it after dropUnreachable found the
         * turret could not swing onto it.
         */
        final Map<UUID, Long> unreachableUntil = new HashMap<>();
        /**
         * Stall watch for dropUnreachable: the contact being watched, its aim error when the watch
         * began and the tick it began.
         */
        UUID watchTargetId;
        double watchError = Double.MAX_VALUE;
        long watchSinceTick = Long.MIN_VALUE;
        /**
         * Contacts and centers used when the stabilizer's radar is off; localContact searches
         * localContacts.
         */
        List<RadarContact> localContacts = List.of();
        final Map<UUID, Vec3> localCenters = new HashMap<>();
        long localScanTick = Long.MIN_VALUE;
        long idleSinceTick = Long.MIN_VALUE;
        /**
         * Bearing captured when the idle sweep starts; the sweep oscillates around it until
         * endIdle clears it.
         */
        Vec3 idleBaseDirection;
        boolean standingBy;
        /**
         * Set each commanded tick from the maid's task; in manual mode engageable admits only
         * missiles and spyglass-marked contacts.
         */
        boolean manual;
        /**
         * Last radar origin and its tick, from which platformVelocity is averaged in blocks per
         * tick.
         */
        Vec3 platformOrigin;
        long platformOriginTick = Long.MIN_VALUE;
        Vec3 platformVelocity = Vec3.ZERO;
        UUID maidId;
    }

    private MaidFireControlOperator() {
    }

    static boolean isOperator(EntityMaid maid) {
        return isAutoOperator(maid) || isManualOperator(maid);
    }

    static boolean isAutoOperator(EntityMaid maid) {
        return maid.getTask() != null && TaskFireControlOperator.UID.equals(maid.getTask().getUid());
    }

    static boolean isManualOperator(EntityMaid maid) {
        return maid.getTask() != null && TaskManualFireControlOperator.UID.equals(maid.getTask().getUid());
    }

    /**
     * The phase label records which branch ran, so the cost log can name the branch behind the
     * slowest call.
     */
    static void tick(ServerLevel level, EntityMaid maid, long gameTick) {
        long t0 = System.nanoTime();
        String phase = "operate";
        try {
        StabilizerControllerBlockEntity stabilizer = MaidFireControlSeats.boundController(level, maid);
        // State is created even before a controller is bound, so seat-scan throttling survives
        // between ticks.
        State state = STATES.computeIfAbsent(maid.getUUID(), ignored -> new State());
        // Without a bound controller every target and aim memory is dropped and the maid heads for
        // a seat instead.
        if (stabilizer == null) {
            phase = "no-post";
            state.standingBy = false;
            state.targetId = null;
            state.commandedDirection = null;
            state.targetUntil = Long.MIN_VALUE;
            endIdle(state);
            walkToSeat(level, maid, state, gameTick);
            return;
        }

        // A maid that is bound but does not hold command of the controller only releases the guns
        // and keeps no target.
        if (!MaidFireControlSeats.holdsCommand(level, maid, stabilizer)) {
            phase = "stand-down";
            standDown(level, stabilizer, state);
            return;
        }
        // Clearing standingBy here lets the next stand-down release the weapons again.
        state.standingBy = false;
        state.manual = isManualOperator(maid);
        state.maidId = maid.getUUID();

        operate(level, maid, stabilizer, state, gameTick);
        } finally {
            // Runs on every path, including the early returns, so each tick is counted once.
            recordCost(level, gameTick, System.nanoTime() - t0, phase);
        }
    }

    // Logs the average and peak cost of the operator ticks once per COST_WINDOW_TICKS
    // (or once per that many calls while the game tick is not positive).
    private static final long COST_WINDOW_TICKS = 100L;
    private static long costWindowAt;
    private static long costWindowNanos;
    private static long costWindowCalls;
    private static long costWindowPeakNanos;
    private static String costWindowWorstPhase = "-";

     /**
      * Accumulates one tick's cost into the shared static window and logs when the window closes.
      */
     private static void recordCost(ServerLevel level, long gameTick, long nanos, String phase) {
        costWindowNanos += Math.max(0L, nanos);
        costWindowCalls++;
        if (nanos > costWindowPeakNanos) {
            costWindowPeakNanos = nanos;
            costWindowWorstPhase = phase;
        }
        // With a positive tick, the first call after a reset (costWindowAt zero) logs at once and
        // sets the window start; later calls stay silent until 100 ticks pass. For example, a log
        // at tick 500 is followed by the next at tick 600 or later.
        if (gameTick > 0L
                ? costWindowAt != 0L && gameTick - costWindowAt < COST_WINDOW_TICKS
                : costWindowCalls < COST_WINDOW_TICKS) {
            return;
        }
        // Guards the average against a division by zero.
        long calls = Math.max(1L, costWindowCalls);
        FireControlCompat.LOGGER.info(
                "maid fire control cost: avg_us={} peak_us={} phase={} calls={} maids={}",
                costWindowNanos / 1000L / calls, costWindowPeakNanos / 1000L, costWindowWorstPhase,
                calls, STATES.size());
        costWindowAt = gameTick;
        costWindowNanos = 0L;
        costWindowCalls = 0L;
        costWindowPeakNanos = 0L;
        costWindowWorstPhase = "-";
    }

    /**
     * Target, aim and unreachable marks are cleared on every stand-down tick, but the weapons are
     * released only on the first one.
     */
    private static void standDown(ServerLevel level, StabilizerControllerBlockEntity stabilizer, State state) {
        state.targetId = null;
        state.commandedDirection = null;
        state.targetUntil = Long.MIN_VALUE;
        state.unreachableUntil.clear();
        endIdle(state);
        if (state.standingBy) {
            return;
        }
        state.standingBy = true;
        releaseWeapons(level, stabilizer);
    }

    /**
     * Drops the maid's state and turns automatic fire off on the controller she is bound to, if
     * any.
     */
    static void release(ServerLevel level, EntityMaid maid) {
        State state = STATES.remove(maid.getUUID());
        StabilizerControllerBlockEntity stabilizer = MaidFireControlSeats.boundController(level, maid);
        if (stabilizer == null) {
            return;
        }
        releaseWeapons(level, stabilizer);
        if (state != null) {
            state.targetId = null;
        }
    }

    // No post bound: walk to the nearest seat and sit down once it is in reach.
    private static void walkToSeat(ServerLevel level, EntityMaid maid, State state, long gameTick) {
        // Seat search, sitting and path requests all happen at most once every
        // SEAT_SCAN_INTERVAL_TICKS.
        if (gameTick < state.nextSeatScanTick) {
            return;
        }
        state.nextSeatScanTick = gameTick + SEAT_SCAN_INTERVAL_TICKS;
        MaidFireControlSeats.SeatSpot seat = MaidFireControlSeats.nearestSeat(level, maid);
        if (seat == null) {
            return;
        }
        // Once in reach the path is stopped before sitting; otherwise a new path toward the seat
        // center is requested at WALK_SPEED.
        if (MaidFireControlSeats.inReach(level, maid, seat)) {
            maid.getNavigation().stop();
            MaidFireControlSeats.sit(maid, seat);
            return;
        }
        Vec3 center = seat.worldCenter();
        maid.getNavigation().moveTo(center.x, center.y, center.z, WALK_SPEED);
    }

    // Seated: the operator is the fire controller.
    private static void operate(ServerLevel level, EntityMaid maid, StabilizerControllerBlockEntity stabilizer, State state, long gameTick) {
        // Only controllers carrying the MaidFireControlAccess hooks can be driven; others are left
        // untouched.
        if (!(stabilizer instanceof MaidFireControlAccess access)) {
            return;
        }
        // Sampled before target selection so closingSpeed in gunCanReach uses this tick's platform
        // motion.
        samplePlatformVelocity(stabilizer, state, gameTick);
        UUID targetId = chooseTarget(level, stabilizer, state, gameTick);
        state.targetId = targetId;
        // No target: guns off, radar lock cleared and the turret sweeps around its last bearing.
        if (targetId == null) {
            releaseWeapons(level, stabilizer);
            access.firecontrolcompat$setRadarLockedSubLevelId(null);
            idleTraverse(stabilizer, access, state, gameTick);
            return;
        }
        endIdle(state);
        // The radar's contact is preferred; the locally sensed list is the fallback when the radar
        // does not know the id.
        RadarContact contact = stabilizer.getRadarContact(targetId);
        if (contact == null) {
            contact = localContact(state, targetId);
        }
        // Clearing the commanded direction makes the next aim start fresh instead of blending from
        // a stale bearing.
        if (contact == null) {
            state.commandedDirection = null;
            releaseWeapons(level, stabilizer);
            return;
        }
        // Missile contacts turn faster, up to 15 degrees per tick, and get looser stall limits
        // than other contacts.
        boolean ordnance = contact.missile();
        Vec3 direction = desiredDirection(level, stabilizer, contact, gameTick);
        aim(stabilizer, access, state, direction,
                ordnance ? ORDNANCE_AIM_STEP_DEGREES : AIM_MAX_STEP_DEGREES);
        MaidFireControlSeats.lookAt(maid, contact.center());
        // When the turret has stalled on this contact it is marked unreachable; commanded aim and
        // guns are dropped so the next tick picks another target.
        if (dropUnreachable(stabilizer, state, gameTick,
                ordnance ? ORDNANCE_STALL_ERROR_DEGREES : STALL_ERROR_DEGREES,
                ordnance ? ORDNANCE_UNREACHABLE_HOLD_TICKS : UNREACHABLE_HOLD_TICKS)) {
            state.commandedDirection = null;
            releaseWeapons(level, stabilizer);
            return;
        }
        // Guns are updated every tick before any volley decision, so they keep firing while a
        // missile reloads.
        holdGuns(level, stabilizer, contact, direction, state, gameTick);
        if (gameTick < volleyReadyTick(state, targetId, gameTick)) {
            // A volley was just released at this contact: wait out its reload window.
            return;
        }
        // A volley is skipped when guns can take the contact and are already aligned, or when a
        // non-missile contact is within gun reach at all.
        if (gunCanReach(level, stabilizer, contact, state, gameTick)) {
            if (aligned(level, stabilizer, direction, GUN_AIM_TOLERANCE_DEGREES)) {
                return;
            }
            if (!ordnance) {
                return; // 炮能直接交战：由炮接手，不空等导弹冷却。
            }
        }
        // A missile contact may get a volley 4 ticks after the last gunfire, other contacts only
        // after 20.
        long gap = ordnance ? ORDNANCE_GUN_SILENCE_TICKS : GUN_SILENCE_TICKS;
        if (state.lastGunFireTick != Long.MIN_VALUE && gameTick - state.lastGunFireTick < gap) {
            return;
        }
        // Only a volley that actually fired starts the 100-tick reload for this contact and a
        // 60-tick gun hold.
        if (fireVolley(level, stabilizer, contact, direction, state, gameTick)) {
            state.volleyReadyTick.put(contact.subLevelId(), gameTick + MISSILE_INTERVAL_TICKS);
            state.gunsColdUntilTick = gameTick + GUN_HOLDOFF_TICKS;
        }
    }

    // Where to point the turret: a cannon lead inside gun range (unless a missile is diving onto the
    // post), otherwise the contact itself for a tail chase or the launch intercept point.
    private static Vec3 desiredDirection(ServerLevel level, StabilizerControllerBlockEntity stabilizer, RadarContact contact, long gameTick) {
        // Returns a direction vector from the measured aim origin, or the radar origin when no
        // measurement exists, or null when neither is known.
        Vec3 origin = stabilizer.getMeasuredAimOrigin();
        if (origin == null) {
            origin = stabilizer.getRadarOrigin();
        }
        if (origin == null) {
            return null;
        }
        Vec3 point = aimPoint(stabilizer, contact, gameTick);
        if (point == null) {
            return null;
        }
        // Inside gun reach a cannon lead is used, except for a diving missile, which gets the
        // missile intercept below instead.
        if (withinGunRange(origin, point, gunReach(contact))
                && (!contact.missile() || !diving(stabilizer, contact))) {
            Vec3 lead = cannonLead(level, stabilizer, contact, gameTick);
            return lead != null ? lead : point.subtract(origin);
        }
        // For a tail chase the turret points straight at the contact rather than at an intercept
        // point.
        if (BeamLeadMark.modeFor(origin, point, contact.velocity()) == BeamLeadMark.Mode.TAIL) {
            return point.subtract(origin);
        }
        // The intercept point is computed for BeamLeadMark.NOMINAL_TOP_SPEED; when none is found
        // the turret falls back to pointing at the contact.
        Vec3 aimPoint = BeamLeadMark.launchInterceptPoint(origin, point, contact.velocity(), BeamLeadMark.NOMINAL_TOP_SPEED);
        return aimPoint != null ? aimPoint.subtract(origin) : point.subtract(origin);
    }

    // Contact position carried forward by the ticks since the last radar scan, at most RADAR_LAG_TICKS.
    private static Vec3 aimPoint(StabilizerControllerBlockEntity stabilizer, RadarContact contact, long gameTick) {
        // A missing or near-zero velocity means nothing to extrapolate, so the raw center is
        // returned.
        Vec3 center = contact.center();
        Vec3 velocity = contact.velocity();
        if (center == null || velocity == null || velocity.lengthSqr() < 1.0e-8) {
            return center;
        }
        // For example, a scan at tick 100 read at tick 105 with velocity (1, 0, 0) moves the point
        // 3 blocks along x, since the lag is capped at 3 ticks; at or before the scan tick nothing
        // is added.
        long scanTick = RadarEmitters.scanTick(stabilizer);
        if (scanTick != Long.MIN_VALUE && gameTick > scanTick) {
            return center.add(velocity.scale(Math.min(RADAR_LAG_TICKS, gameTick - scanTick)));
        }
        return center;
    }

    // Ballistic lead from the first assembled cannon that yields a moving-target solution; null if none does.
    private static Vec3 cannonLead(ServerLevel level, StabilizerControllerBlockEntity stabilizer, RadarContact contact, long gameTick) {
        // Mounts are tried in binding order; a throw from one mount's analysis or solution only
        // skips that mount.
        for (BindingRef binding : stabilizer.getCannonMountBindings()) {
            try {
                if (!CannonMountCompat.hasAssembledCannon(level, binding)) {
                    continue;
                }
                ShotProfile profile = CannonBallisticsCompat.analyze(level, binding);
                // Extrapolated per mount so the solver starts from the same radar-lag-corrected
                // point used for range checks.
                Vec3 aimPoint = aimPoint(stabilizer, contact, gameTick);
                MovingTargetSolution solution = CannonBallisticsCompat.solveMovingTarget(
                        profile, aimPoint == null ? contact.center() : aimPoint, contact.velocity());
                if (solution != null && solution.launchDirection() != null && solution.launchDirection().lengthSqr() > 1.0e-8) {
                    return solution.launchDirection();
                }
            } catch (Throwable ignored) {
                // Try the next mount; the caller falls back to the straight-line aim.
            }
        }
        return null;
    }

    /**
     * Locks the radar onto the current target, possibly null, before any early return, so the lock
     * follows the target even when the turret does not move.
     */
    private static void aim(StabilizerControllerBlockEntity stabilizer, MaidFireControlAccess access, State state, Vec3 direction, double aimStepDegrees) {
        access.firecontrolcompat$setRadarLockedSubLevelId(state.targetId);
        Vec3 origin = stabilizer.getMeasuredAimOrigin();
        if (origin == null) {
            origin = stabilizer.getRadarOrigin();
        }
        if (origin == null || direction == null || direction.lengthSqr() < 1.0e-8) {
            return;
        }
        Vec3 aim = direction.normalize();
        Vec3 commanded = state.commandedDirection;
        // On the first aim after a reset there is no commanded direction, so the turret is sent
        // straight to the new direction.
        if (commanded != null) {
            double error = angleDegrees(commanded, aim);
            // Changes within 0.15 degrees are ignored so small radar noise does not resend the
            // target.
            if (error <= AIM_DEADBAND_DEGREES) {
                return;
            }
            // For example, a new aim 20 degrees off is blended to about 5 degrees from the
            // commanded one; at 90 degrees off the blend lands about 18 degrees away and the step
            // limit cuts it to 9.
            Vec3 filtered = commanded.scale(1.0 - AIM_FILTER).add(aim.scale(AIM_FILTER));
            aim = filtered.lengthSqr() < 1.0e-8 ? aim : filtered.normalize();
            if (angleDegrees(commanded, aim) > aimStepDegrees) {
                aim = rotateTowards(commanded, aim, aimStepDegrees);
            }
        }
        // The stored direction is the smoothed one, so the next tick filters from where the turret
        // was told to go, not from the raw lead.
        state.commandedDirection = aim;
        stabilizer.setDesiredWorldTarget(origin.add(aim.scale(AIM_POINT_DISTANCE)));
        access.firecontrolcompat$applyAimDirection();
    }

    // No target: sweep the turret back and forth around the bearing it had when it went idle.
    private static void idleTraverse(StabilizerControllerBlockEntity stabilizer, MaidFireControlAccess access, State state, long gameTick) {
        // The sweep phase counts from the first idle tick, so each idle period starts at the
        // center of its sweep.
        if (state.idleSinceTick == Long.MIN_VALUE) {
            state.idleSinceTick = gameTick;
        }
        // When neither the measured aim nor the last commanded aim exists, the turret is left
        // where it is until one does.
        if (state.idleBaseDirection == null || state.idleBaseDirection.lengthSqr() < 1.0e-8) {
            Vec3 current = stabilizer.getMeasuredAimDirection();
            if (current == null || current.lengthSqr() < 1.0e-8) {
                current = state.commandedDirection;
            }
            if (current == null || current.lengthSqr() < 1.0e-8) {
                return;
            }
            state.idleBaseDirection = current.normalize();
        }
        // A triangle wave keeps a constant sweep rate and turns around at each limit.
        double offset = triangleWave((gameTick - state.idleSinceTick) * IDLE_SWEEP_RATE_DEGREES, IDLE_SWEEP_LIMIT_DEGREES);
        // The sweep swings 35 degrees either side at 0.6 degrees per tick, about 233 ticks per
        // full cycle, and each tick's turn is capped at 3 degrees by aim.
        aim(stabilizer, access, state, rotateAboutY(state.idleBaseDirection, Math.toRadians(offset)), IDLE_AIM_STEP_DEGREES);
    }

    private static void endIdle(State state) {
        state.idleSinceTick = Long.MIN_VALUE;
        state.idleBaseDirection = null;
    }

    // Periodic triangle wave over [-amplitude, amplitude].
    private static double triangleWave(double degrees, double amplitude) {
        // A zero or negative amplitude yields no offset and also avoids a modulo by zero.
        if (amplitude <= 0.0) {
            return 0.0;
        }
        // For amplitude 35 the period is 140: an input of 50 returns 20 and an input of 120
        // returns -20.
        double period = amplitude * 4.0;
        double phase = degrees % period;
        if (phase < 0.0) {
            phase += period;
        }
        if (phase <= amplitude) {
            return phase;
        }
        if (phase <= 3.0 * amplitude) {
            return 2.0 * amplitude - phase;
        }
        return phase - period;
    }

    /**
     * Rotates in the horizontal plane and keeps the vertical component.
     */
    private static Vec3 rotateAboutY(Vec3 vector, double angleRadians) {
        double cosine = Math.cos(angleRadians);
        double sine = Math.sin(angleRadians);
        Vec3 rotated = new Vec3(
                vector.x * cosine + vector.z * sine,
                vector.y,
                -vector.x * sine + vector.z * cosine);
        return rotated.lengthSqr() < 1.0e-8 ? vector : rotated.normalize();
    }

    private static double angleDegrees(Vec3 a, Vec3 b) {
        // The dot product is clamped because rounding can push it just past 1 or -1, where acos
        // returns NaN.
        double dot = Math.max(-1.0, Math.min(1.0, a.normalize().dot(b.normalize())));
        return Math.toDegrees(Math.acos(dot));
    }

    /**
     * Turns current toward desired by at most maxDegrees about their common perpendicular; both
     * are unit vectors where this is used.
     */
    private static Vec3 rotateTowards(Vec3 current, Vec3 desired, double maxDegrees) {
        Vec3 axis = current.cross(desired);
        double axisLength = axis.length();
        // Parallel vectors have no rotation axis and desired is returned as is; exactly opposite
        // vectors also give a zero cross product and land here.
        if (axisLength < 1.0e-8) {
            return desired;
        }
        // atan2 of the cross length and the dot gives the angle between the unit vectors, which is
        // then capped at the step.
        double angle = Math.min(Math.atan2(axisLength, current.dot(desired)), Math.toRadians(maxDegrees));
        Vec3 k = axis.scale(1.0 / axisLength);
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        // Rodrigues' rotation of current about the unit axis by the capped angle.
        Vec3 rotated = current.scale(cosine)
                .add(k.cross(current).scale(sine))
                .add(k.scale(k.dot(current) * (1.0 - cosine)));
        return rotated.lengthSqr() < 1.0e-8 ? desired : rotated.normalize();
    }

    private static List<RadarContact> contactsFor(ServerLevel level, StabilizerControllerBlockEntity stabilizer, State state, long gameTick) {
        // Without an active radar the maid senses contacts herself; otherwise the radar's contacts are used.
        try {
            if (!stabilizer.isRadarActive()) {
                return MaidLocalRadar.contacts(level, stabilizer, state, gameTick);
            }
        } catch (Throwable ignored) {
            // Fall back to the radar's contacts.
        }
        // Local-sensing memory is dropped whenever the radar's own contacts are used, including
        // after a throw from the local path.
        MaidLocalRadar.forget(state);
        return stabilizer.getRadarContacts();
    }

    /**
     * Linear search of the locally sensed contacts by sub-level id; null when the id or the list
     * is missing.
     */
    private static RadarContact localContact(State state, UUID subLevelId) {
        if (subLevelId == null || state.localContacts == null) {
            return null;
        }
        for (RadarContact contact : state.localContacts) {
            if (subLevelId.equals(contact.subLevelId())) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Returns the chosen contact's id or null; the held target gets priority only after any
     * missile that is ready for a volley.
     */
    private static UUID chooseTarget(ServerLevel level, StabilizerControllerBlockEntity stabilizer, State state, long gameTick) {
        List<RadarContact> contacts = contactsFor(level, stabilizer, state, gameTick);
        if (contacts.isEmpty()) {
            state.targetUntil = Long.MIN_VALUE;
            return null;
        }
        // Expired unreachable marks are pruned only once the map holds more than 8 entries;
        // smaller maps expire entries lazily in unreachable.
        if (state.unreachableUntil.size() > 8) {
            state.unreachableUntil.values().removeIf(expiry -> expiry <= gameTick);
        }
        // Contacts are ranked by distance from the radar origin; without an origin every distance
        // is 0 and the first eligible contact of each kind wins.
        Set<String> channels = IffRadar.ownChannels(level, stabilizer);
        Vec3 origin = stabilizer.getRadarOrigin();
        RadarContact nearestMissile = null;
        RadarContact nearestMissileInReload = null;
        RadarContact nearestShip = null;
        RadarContact keeper = null;
        double nearestMissileDistance = Double.MAX_VALUE;
        double nearestReloadMissileDistance = Double.MAX_VALUE;
        double nearestShipDistance = Double.MAX_VALUE;
        for (RadarContact contact : contacts) {
            if (!engageable(level, stabilizer, contact, channels, state.manual, state.maidId)) {
                continue;
            }
            if (unreachable(state, contact.subLevelId(), gameTick)) {
                continue;
            }
            double distance = origin == null ? 0.0 : contact.center().distanceTo(origin);
            // The previous target is kept as a candidate only if it is still engageable and not
            // marked unreachable.
            if (contact.subLevelId().equals(state.targetId)) {
                keeper = contact;
            }
            // Missiles still on volley reload are ranked separately so a ready missile is always
            // chosen over one waiting to reload.
            if (contact.missile()) {
                if (reloadPending(state, contact.subLevelId(), gameTick)) {
                    if (distance < nearestReloadMissileDistance) {
                        nearestReloadMissileDistance = distance;
                        nearestMissileInReload = contact;
                    }
                } else if (distance < nearestMissileDistance) {
                    nearestMissileDistance = distance;
                    nearestMissile = contact;
                }
            } else if (distance < nearestShipDistance) {
                nearestShipDistance = distance;
                nearestShip = contact;
            }
        }
        // Nearest ready missile first, then the held missile, then missiles still on reload,
        // then the held target or the nearest other contact.
        RadarContact chosen;
        if (nearestMissile != null) {
            chosen = nearestMissile;
        } else if (keeper != null && keeper.missile()) {
            chosen = keeper;
        } else if (nearestMissileInReload != null) {
            chosen = nearestMissileInReload;
        } else {
            chosen = keeper != null ? keeper : nearestShip;
        }
        if (chosen == null) {
            state.targetUntil = Long.MIN_VALUE;
            return null;
        }
        // targetUntil is refreshed only while a target is chosen.
        state.targetUntil = gameTick + TARGET_HOLD_TICKS;
        return chosen.subLevelId();
    }

    /**
     * A contact is engaged unless the radar hides it, it is a non-missile not spyglass-marked in
     * manual mode, or its IffRadar mark for these channels is 1.
     */
    private static boolean engageable(Level level, StabilizerControllerBlockEntity stabilizer, RadarContact contact,
                                      Set<String> channels, boolean manual, UUID maidId) {
        if (IffRadar.hiddenFromRadar(level, contact, channels)) {
            return false;
        }
        // In manual mode only missiles and spyglass-marked contacts are engaged.
        if (manual && !contact.missile() && !SpyglassMarkStore.isMarked(level, maidId, contact.subLevelId())) {
            return false;
        }
        return IffRadar.mark(level, contact.subLevelId(), channels) != 1;
    }

    private static boolean fireVolley(ServerLevel level, StabilizerControllerBlockEntity stabilizer, RadarContact contact, Vec3 direction, State state, long gameTick) {
        // Missile contacts pass at 60 degrees of barrel error, other contacts at 35.
        boolean onTarget = aligned(level, stabilizer, direction,
                contact.missile() ? ORDNANCE_AIM_TOLERANCE_DEGREES : MISSILE_AIM_TOLERANCE_DEGREES);
        // A diving missile only needs the horizontal bearing to line up.
        boolean onBearing = onTarget || (contact.missile() && diving(stabilizer, contact)
                && onBearing(level, stabilizer, direction, MISSILE_AIM_TOLERANCE_DEGREES));
        if (!onBearing) {
            return false;
        }
        // Any throwable from the launcher integrations counts as a skipped volley and is logged
        // once.
        try {
            return releaseVolley(level, stabilizer, contact, state, gameTick);
        } catch (Throwable throwable) {
            // Skip the volley instead of letting a compat failure crash the server.
            reportVolleyFailure(throwable);
        }
        return false;
    }

    // Reported only once so a persistent failure does not flood the log.
    private static volatile boolean volleyFailureReported;

    /**
     * The flag is set before logging, so later failures are dropped even if the first log call
     * fails.
     */
    private static void reportVolleyFailure(Throwable throwable) {
        if (volleyFailureReported) {
            return;
        }
        volleyFailureReported = true;
        FireControlCompat.LOGGER.error(
                "[firecontrolcompat] maid fire control: launcher hand-off threw {}: {} - the volley was skipped instead of crashing the server",
                throwable.getClass().getName(), throwable.getMessage(), throwable);
    }

    // Fires one missile from the first loaded anti-air launcher, otherwise from the first loaded missile launcher.
    private static boolean releaseVolley(ServerLevel level, StabilizerControllerBlockEntity stabilizer, RadarContact contact, State state, long gameTick) {
        // Anti-air launchers take precedence; only the first launcher with ammo is used, and its
        // result decides the volley even when the release fails.
        for (BindingRef binding : stabilizer.getAaMissileLaunchers()) {
            if (MianbaoAirDefenseCompat.getAmmoCount(level, binding) <= 0) {
                continue;
            }
            return releaseMissile(level, stabilizer, binding, contact, state, gameTick, true);
        }
        for (BindingRef binding : stabilizer.getMissileLaunchers()) {
            if (MianbaoMissileCompat.getAmmoCount(level, binding) <= 0) {
                continue;
            }
            return releaseMissile(level, stabilizer, binding, contact, state, gameTick, false);
        }
        return false;
    }

    // Presses the IR seeker at most once per TRIGGER_INTERVAL_TICKS and hands an acquired lock to the launcher.
    private static boolean pressSeeker(ServerLevel level, StabilizerControllerBlockEntity stabilizer, BindingRef binding, State state, long gameTick, boolean antiAir) {
        // The trigger throttle is shared by all launchers of this maid, so a seeker press that
        // found no lock is retried 5 ticks later.
        if (gameTick < state.nextTriggerTick) {
            return false;
        }
        state.nextTriggerTick = gameTick + TRIGGER_INTERVAL_TICKS;
        Vec3 muzzle = antiAir
                ? BeamMissileCompat.antiAirMuzzle(level, binding.pos())
                : BeamMissileCompat.missileLauncherMuzzle(level, binding.pos());
        IrSeekerSession.Lock lock = IrSeekerSession.press(level, binding.pos(), stabilizer.getBlockPos(),
                muzzle, BeamMissileCompat.facing(level, binding.pos()));
        if (lock == null) {
            return false;
        }
        IrSeekerSession.handOver(level, binding.pos(), lock);
        return true;
    }

    // Infrared ammo fires directly (anti-air racks only after a seeker lock); beam ammo fires with
    // the lead mark armed for this contact.
    private static boolean releaseMissile(ServerLevel level, StabilizerControllerBlockEntity stabilizer, BindingRef binding, RadarContact contact, State state, long gameTick, boolean antiAir) {
        // Infrared ammo is checked first; an anti-air launcher without it falls through to the
        // beam path without a beam-ammo check.
        if (antiAir
                ? BeamMissileCompat.hasIrAntiAirAmmo(level, binding)
                : BeamMissileCompat.hasIrMissileLauncherAmmo(level, binding)) {
            // An anti-air launcher with infrared ammo fires only after a seeker press this tick
            // handed over a lock.
            if (antiAir && !pressSeeker(level, stabilizer, binding, state, gameTick, true)) {
                return false;
            }
            boolean fired = antiAir
                    ? MianbaoAirDefenseCompat.fireOne(level, binding, stabilizer)
                    : MianbaoMissileCompat.fireOne(level, binding);
            if (!fired) {
                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] maid fire control: infrared release failed launcher={}", binding.pos());
            }
            return fired;
        }
        if (!antiAir && !BeamMissileCompat.hasBeamAmmo(level, binding)) {
            return false;
        }
        // The lead mark for this contact is set immediately before the launcher fires and cleared
        // right after, so it is set only around this one release.
        BeamLeadMark.arm(stabilizer.getBlockPos(), contact.subLevelId());
        boolean fired = antiAir
                ? MianbaoAirDefenseCompat.fireOne(level, binding, stabilizer)
                : MianbaoMissileCompat.fireOne(level, binding);
        BeamLeadMark.clear();
        if (!fired) {
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] maid fire control: missile release failed launcher={}", binding.pos());
        }
        return fired;
    }

    private static void holdGuns(ServerLevel level, StabilizerControllerBlockEntity stabilizer, RadarContact contact, Vec3 direction, State state, long gameTick) {
        // Guns fire only after the post-volley hold expires, while the contact is in gun reach and
        // the barrel is within 2.5 degrees of the desired direction.
        boolean firing = gameTick >= state.gunsColdUntilTick
                && gunCanReach(level, stabilizer, contact, state, gameTick)
                && aligned(level, stabilizer, direction, GUN_AIM_TOLERANCE_DEGREES);
        if (firing) {
            state.lastGunFireTick = gameTick;
        }
        // Every mount's automatic fire is set on each call, so turning it off happens here too
        // when firing is false.
        for (BindingRef binding : stabilizer.getCannonMountBindings()) {
            CannonMountCompat.setAutomaticFire(level, binding, firing);
        }
        if (!firing) {
            return;
        }
        // Remote weapon stations and cannon-mounted heavy machine guns are driven only on firing
        // ticks.
        for (BindingRef binding : stabilizer.getRemoteWeaponStations()) {
            MianbaoRemoteWeaponStationCompat.tickFireControl(level, binding, true);
        }
        for (BindingRef binding : stabilizer.getCannonMountBindings()) {
            if (CannonMountCompat.getMountedCannonEntity(level, binding) instanceof PitchOrientedContraptionEntity cannon
                    && MountedHeavyMachineGunCompat.hasAttachments(cannon)) {
                MountedHeavyMachineGunCompat.tickFireControl(cannon, true);
            }
        }
    }

    /**
     * Turns automatic fire off on every bound cannon mount; missile launchers are not touched.
     */
    private static void releaseWeapons(ServerLevel level, StabilizerControllerBlockEntity stabilizer) {
        for (BindingRef binding : stabilizer.getCannonMountBindings()) {
            CannonMountCompat.setAutomaticFire(level, binding, false);
        }
    }

    private static Vec3 desiredOrigin(StabilizerControllerBlockEntity stabilizer) {
        Vec3 origin = stabilizer.getMeasuredAimOrigin();
        return origin != null ? origin : stabilizer.getRadarOrigin();
    }

    private static boolean hasGun(ServerLevel level, StabilizerControllerBlockEntity stabilizer) {
        for (BindingRef binding : stabilizer.getCannonMountBindings()) {
            if (CannonMountCompat.hasAssembledCannon(level, binding)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing origin or target counts as out of range.
     */
    private static boolean withinGunRange(Vec3 origin, Vec3 target, double reach) {
        return origin != null && target != null && target.distanceTo(origin) <= reach;
    }

    // Guns engage missiles out to GUN_MAX_RANGE, everything else only out to GUN_MAX_RANGE_STRUCTURE.
    private static double gunReach(RadarContact contact) {
        return contact.missile() ? GUN_MAX_RANGE : GUN_MAX_RANGE_STRUCTURE;
    }

    /**
     * DIVE_DESCENT is the sine of the minimum dive angle, about 35 degrees below horizontal, and
     * DIVE_OVERHEAD the sine of the minimum elevation above the post, about 20 degrees.
     */
    private static final double DIVE_DESCENT = 0.57, DIVE_OVERHEAD = 0.34, DIVE_BEARING_TOLERANCE_DEGREES = 35.0;

    // A contact is diving when it descends steeply and sits high enough above the platform.
    private static boolean diving(StabilizerControllerBlockEntity stabilizer, RadarContact contact) {
        Vec3 velocity = contact.velocity();
        if (velocity == null || velocity.lengthSqr() < 1.0e-8) {
            return false;
        }
        // Compares the downward share of the velocity; for example, velocity (0.5, -0.8, 0) has a
        // share of about 0.85 and passes.
        if (-velocity.y / velocity.length() < DIVE_DESCENT) {
            return false;
        }
        Vec3 origin = desiredOrigin(stabilizer);
        Vec3 center = contact.center();
        if (origin == null || center == null) {
            return false;
        }
        Vec3 overhead = center.subtract(origin);
        if (overhead.lengthSqr() < 1.0e-8) {
            return false;
        }
        // For example, a contact 100 blocks out and 50 up has an elevation ratio of about 0.45 and
        // counts as overhead.
        return overhead.y / overhead.length() >= DIVE_OVERHEAD;
    }

    /** False when no gun should engage: no assembled cannon, a diving missile left to a loaded launcher,
     *  the contact out of gun range, or the contact opening. */
    private static boolean gunCanReach(ServerLevel level, StabilizerControllerBlockEntity stabilizer, RadarContact contact, State state, long gameTick) {
        if (!hasGun(level, stabilizer)) {
            return false;
        }
        // A diving missile goes to a loaded launcher unless this contact is still on reload.
        if (contact.missile() && diving(stabilizer, contact)
                && hasLoadedTube(level, stabilizer)
                && !reloadPending(state, contact.subLevelId(), gameTick)) {
            return false;
        }
        // Range is checked on the radar-lag-corrected point rather than the raw center.
        Vec3 origin = desiredOrigin(stabilizer);
        if (!withinGunRange(origin, aimPoint(stabilizer, contact, gameTick), gunReach(contact))) {
            return false;
        }
        // Opening contacts are only excluded once they recede faster than CLOSING_MARGIN.
        return closingSpeed(contact, origin, state) >= -CLOSING_MARGIN;
    }

    private static boolean hasLoadedTube(ServerLevel level, StabilizerControllerBlockEntity stabilizer) {
        for (BindingRef binding : stabilizer.getAaMissileLaunchers()) {
            if (MianbaoAirDefenseCompat.getAmmoCount(level, binding) > 0) {
                return true;
            }
        }
        for (BindingRef binding : stabilizer.getMissileLaunchers()) {
            if (MianbaoMissileCompat.getAmmoCount(level, binding) > 0) {
                return true;
            }
        }
        return false;
    }

    /** Positive = closing, negative = opening, in blocks per second relative to the platform's own velocity. */
    private static double closingSpeed(RadarContact contact, Vec3 origin, State state) {
        // For example, a contact 100 blocks east moving west at 0.5 blocks per tick toward a still
        // platform closes at 10 blocks per second.
        Vec3 velocity = contact.velocity();
        Vec3 center = contact.center();
        if (velocity == null || center == null || origin == null) {
            return 0.0;
        }
        Vec3 toTarget = center.subtract(origin);
        if (toTarget.lengthSqr() < 1.0e-8) {
            return 0.0;
        }
        Vec3 relative = velocity.subtract(state.platformVelocity);
        // The multiplication by 20 turns blocks per tick into blocks per second at 20 ticks per
        // second.
        return -relative.dot(toTarget.normalize()) * 20.0;
    }

    // Smoothed platform velocity (blocks per tick) from the radar origin's movement between samples.
    private static void samplePlatformVelocity(StabilizerControllerBlockEntity stabilizer, State state, long gameTick) {
        Vec3 origin = stabilizer.getRadarOrigin();
        if (origin == null) {
            return;
        }
        // Repeated calls within one tick do not resample, which would divide by zero ticks
        // elapsed.
        if (state.platformOriginTick == gameTick) {
            return;
        }
        Vec3 previousOrigin = state.platformOrigin;
        long previousTick = state.platformOriginTick;
        state.platformOrigin = origin;
        state.platformOriginTick = gameTick;
        // The first sample only records the origin; a velocity needs two positions.
        if (previousOrigin == null || previousTick == Long.MIN_VALUE || gameTick <= previousTick) {
            return;
        }
        // The displacement is divided by the ticks elapsed. For example, 3 blocks over 2
        // ticks gives a sample of 1.5.
        Vec3 sample = origin.subtract(previousOrigin).scale(1.0 / (gameTick - previousTick));
        // Jumps faster than PLATFORM_SPEED_LIMIT are rejected instead of blended in.
        if (sample.scale(20.0).lengthSqr() > PLATFORM_SPEED_LIMIT * PLATFORM_SPEED_LIMIT) {
            return;
        }
        // Each accepted sample is averaged half and half with the previous estimate, so a sudden
        // change takes a few samples to show fully.
        state.platformVelocity = state.platformVelocity.scale(0.5).add(sample.scale(0.5));
    }

    private static boolean aligned(ServerLevel level, StabilizerControllerBlockEntity stabilizer, Vec3 direction, double tolerance) {
        if (direction == null || direction.lengthSqr() < 1.0e-8) {
            return false;
        }
        Vec3 barrel = aimDirection(level, stabilizer);
        if (barrel == null) {
            return false;
        }
        // Fails when neither the measured aim nor any assembled cannon gives a barrel direction.
        return angleDegrees(barrel, direction) <= tolerance;
    }

    // Horizontal alignment only; a near-vertical direction on either side counts as on bearing.
    private static boolean onBearing(ServerLevel level, StabilizerControllerBlockEntity stabilizer, Vec3 direction, double tolerance) {
        if (direction == null || direction.lengthSqr() < 1.0e-8) {
            return false;
        }
        Vec3 barrel = aimDirection(level, stabilizer);
        if (barrel == null) {
            return false;
        }
        Vec3 aimFlat = new Vec3(direction.x, 0.0, direction.z);
        Vec3 barrelFlat = new Vec3(barrel.x, 0.0, barrel.z);
        // A horizontal length under 0.001 leaves no bearing to compare, so the check passes.
        if (aimFlat.lengthSqr() < 1.0e-6 || barrelFlat.lengthSqr() < 1.0e-6) {
            return true;
        }
        return angleDegrees(barrelFlat, aimFlat) <= tolerance;
    }

    /**
     * Prefers the stabilizer's measured aim and falls back to the first assembled cannon's
     * direction.
     */
    private static Vec3 aimDirection(ServerLevel level, StabilizerControllerBlockEntity stabilizer) {
        Vec3 direction = stabilizer.getMeasuredAimDirection();
        if (direction == null || direction.lengthSqr() < 1.0e-8) {
            direction = assembledCannonDirection(level, stabilizer);
        }
        return direction == null || direction.lengthSqr() < 1.0e-8 ? null : direction;
    }

    // Tick from which this contact may get another volley, or Long.MIN_VALUE if it may now.
    private static long volleyReadyTick(State state, UUID subLevelId, long gameTick) {
        // Expired entries are pruned once the map holds more than 8; a smaller map only loses the
        // looked-up entry when it has expired.
        if (state.volleyReadyTick.size() > 8) {
            state.volleyReadyTick.values().removeIf(ready -> ready <= gameTick);
        }
        Long ready = state.volleyReadyTick.get(subLevelId);
        if (ready == null) {
            return Long.MIN_VALUE;
        }
        if (ready <= gameTick) {
            state.volleyReadyTick.remove(subLevelId);
            return Long.MIN_VALUE;
        }
        return ready;
    }

    /**
     * Unlike volleyReadyTick, this check leaves expired entries in the map.
     */
    private static boolean reloadPending(State state, UUID subLevelId, long gameTick) {
        Long ready = state.volleyReadyTick.get(subLevelId);
        return ready != null && ready > gameTick;
    }

    /**
     * Returns whether the contact is still marked and removes an expired mark when found.
     */
    private static boolean unreachable(State state, UUID subLevelId, long gameTick) {
        Long blockedUntil = state.unreachableUntil.get(subLevelId);
        if (blockedUntil == null) {
            return false;
        }
        if (blockedUntil <= gameTick) {
            state.unreachableUntil.remove(subLevelId);
            return false;
        }
        return true;
    }

    // If the measured aim stays further than stallError from the commanded aim and does not close by
    // STALL_PROGRESS_DEGREES within STALL_TICKS, the target is marked unreachable for holdTicks.
    private static boolean dropUnreachable(StabilizerControllerBlockEntity stabilizer, State state, long gameTick, double stallError, long holdTicks) {
        // Both commanded and measured directions must exist; otherwise the watch is reset so a
        // later stall is timed from scratch.
        Vec3 desired = state.commandedDirection;
        Vec3 measured = stabilizer.getMeasuredAimDirection();
        if (state.targetId == null || desired == null || desired.lengthSqr() < 1.0e-8
                || measured == null || measured.lengthSqr() < 1.0e-8) {
            resetAimWatch(state);
            return false;
        }
        // A new target starts a watch at its current error instead of judging it at once.
        if (!state.targetId.equals(state.watchTargetId)) {
            startAimWatch(state, gameTick, measured, desired);
            return false;
        }
        // Any tick where the error falls to stallError or below clears the watch, so only a
        // continuous stall counts.
        double error = angleDegrees(measured, desired);
        if (error <= stallError) {
            resetAimWatch(state);
            return false;
        }
        // Nothing is judged until STALL_TICKS have passed since the watch began.
        if (gameTick - state.watchSinceTick < STALL_TICKS) {
            return false;
        }
        // For example, a watch that began at 30 degrees and reads 29.8 after 40 ticks has not
        // closed by 0.5 and marks the target unreachable; at 29 it restarts the watch from 29.
        if (error > state.watchError - STALL_PROGRESS_DEGREES) {
            state.unreachableUntil.put(state.targetId, gameTick + holdTicks);
            resetAimWatch(state);
            return true;
        }
        startAimWatch(state, gameTick, measured, desired);
        return false;
    }

    /**
     * Records the current target and its aim error as the baseline for the next STALL_TICKS
     * window.
     */
    private static void startAimWatch(State state, long sinceTick, Vec3 measured, Vec3 desired) {
        state.watchTargetId = state.targetId;
        state.watchError = angleDegrees(measured, desired);
        state.watchSinceTick = sinceTick;
    }

    /**
     * Sets the baseline error to the maximum so that no stale error survives into the next watch.
     */
    private static void resetAimWatch(State state) {
        state.watchTargetId = null;
        state.watchError = Double.MAX_VALUE;
        state.watchSinceTick = Long.MIN_VALUE;
    }

    /**
     * First bound mount, in binding order, that reports a non-zero assembled cannon direction.
     */
    private static Vec3 assembledCannonDirection(ServerLevel level, StabilizerControllerBlockEntity stabilizer) {
        for (BindingRef binding : stabilizer.getCannonMountBindings()) {
            Vec3 direction = CannonMountCompat.getAssembledCannonDirection(level, binding);
            if (direction != null && direction.lengthSqr() > 1.0e-8) {
                return direction;
            }
        }
        return null;
    }
}
