package com.cytalix.firecontrolcompat;

import com.cytalix.firecontrolcompat.entity.InfraredMissileEntity;
import com.cytalix.firecontrolcompat.laser.LaserSpots;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Infrared Anti-Tank Guided Missile (top-attack round).
 *
 * <p>Locks onto a painted laser spot, then flies a phased top-attack profile: climb above the
 * target, cruise at that ceiling, dive onto the target and finish with a terminal approach. Close
 * targets skip the climb and dive straight at the aim point. The state is kept in the round's
 * persistent data.</p>
 */
public final class IrAtgm {
    private static final String PREFIX = "[firecontrolcompat] ";

    /** Persistent-data flag that marks a round as an infrared top-attack missile. */
    public static final String TOP_ATTACK_TAG = "firecontrolcompat:ir_atgm";

    /** User-facing name for chat notices. */
    public static final String DISPLAY_NAME = "红外反坦克导弹";

    /**
     * The aim point is kept as three doubles; targetOf needs all three.
     */
    private static final String TARGET_X = "firecontrolcompat:atgm_x";
    private static final String TARGET_Y = "firecontrolcompat:atgm_y";
    private static final String TARGET_Z = "firecontrolcompat:atgm_z";
    /** Per-shell flag: true while the round is in the DIVE or TERMINAL phase. */
    private static final String DIVING_TAG = "firecontrolcompat:atgm_diving";

    /** Flight phase: climb → cruise → dive onto the target → terminal. */
    private static final String PHASE_TAG = "firecontrolcompat:atgm_phase";
    /**
     * Ticks spent in the current phase; reset to 0 on every phase change.
     */
    private static final String PHASE_TICKS_TAG = "firecontrolcompat:atgm_phase_ticks";

    /** Entity bound as the victim nearest to the locked snapshot point, if found. */
    private static final String TARGET_UUID_TAG = "firecontrolcompat:atgm_target_uuid";
    /** Search radius around the laser snapshot for the victim's current collider. */
    private static final double TARGET_SEARCH_RADIUS = 4.0;

    /** Per-shell cadence counter for the aim diagnostic. */
    private static final String AIM_TICKS_TAG = "firecontrolcompat:atgm_aim_ticks";

    /** Height above the target the missile climbs to before cruising and diving. */
    public static final double CLIMB_HEIGHT = 26.0;
    /** Horizontal range at which the missile starts the dive. */
    public static final double PULLDOWN_RANGE = 22.0;
    /** Horizontal range inside which the seeker terminal-snaps to the locked roof (last metres). */
    public static final double TERMINAL_RANGE = 14.0;
    /** Nose-up angle the missile pitches into during the climb. */
    public static final double CLIMB_PITCH_DEG = 65.0;
    /** Horizontal lead used to place the climb waypoint far enough downrange to command the turn. */
    private static final double CLIMB_LEAD = 24.0;
    /** Maximum heading change per tick during the CLIMB leg: ≈80°/s at 20 tps. */
    public static final double CLIMB_TURN_DEGREES = 4.0;
    /** Maximum heading change per tick while cruising toward the pull-down point. */
    public static final double CRUISE_TURN_DEGREES = 3.0;
    /** Maximum heading change per tick during the final dive. */
    public static final double DIVE_TURN_DEGREES = 5.0;
    /** Post-release launch turn rate, about 240°/s. */
    public static final double LAUNCH_TURN_DEGREES = 12.0;
    /**
     * Length of the post-release window in ticks, measured from the stamped release tick; 8 ticks
     * is 0.4 s at 20 tps.
     */
    public static final int LAUNCH_TURN_TICKS = 8;
    /** Stiff (no-turn) ticks after release; reported in the launch diagnostic. */
    public static final int LAUNCH_STIFF_TICKS = 0;
    /** Release tick of the current round (server gametime), for bounded launch-window checks. */
    private static final String LAUNCH_TICK_TAG = "firecontrolcompat:atgm_launch_tick";
    /** Speed during the launch window. */
    public static final double LAUNCH_SPEED = 2.0;
    /** Steering-result report cadence (per-shell ticks, server side). */
    private static final int STEER_REPORT_INTERVAL = 10;
    private static final String STEER_TICKS_TAG = "firecontrolcompat:atgm_steer_ticks";
    /** Hard ceiling on the climb leg: after this the missile switches to cruise. */
    public static final int CLIMB_TIMEOUT_TICKS = 200;
    /** Phase-transition report cadence (while it stays in the same phase). */
    private static final int PHASE_REPORT_INTERVAL = 40;
    /** Climb speed (blocks/tick). */
    public static final double CLIMB_SPEED = 1.4;
    /** Cruise speed (blocks/tick). */
    public static final double CRUISE_SPEED = 2.0;
    /** Dive and terminal speed (blocks/tick). */
    public static final double DIVE_SPEED = 2.6;
    /** Flight-speed report cadence (ticks, server side). */
    private static final int SPEED_REPORT_INTERVAL = 10;
    /**
     * Anything farther than this from the round is treated as a stale or wrong-space coordinate
     * and is not trusted as a guidance point — see aimOf().
     */
    public static final double SPACE_SUSPECT_DISTANCE = 20_000.0;
    /** Per-shell ticks of the raw nav-data dump (position / velocity / aim each N ticks). */
    private static final int NAV_REPORT_INTERVAL = 20;
    private static final String NAV_TICKS_TAG = "firecontrolcompat:atgm_nav_ticks";
    private static final String NAV_FIX_TAG = "firecontrolcompat:atgm_nav_fix";

    /** Search range for a painted laser spot around the fire target. */
    public static final double LOCK_RANGE = 1000.0;
    public static final double PROXY_HANDOVER_FLOOR = 96.0;
    /** Fixed burst strength of the warhead. */
    public static final float BURST_STRENGTH = 2.0F;
    /**
     * Horizontal release range under which the round skips the top-attack profile and dives
     * straight at the aim point.
     */
    public static final double CLOSE_TARGET_RANGE = 100.0;
    /** Maximum height above the aim point for close shots. */
    private static final double CLOSE_LIFT_HEIGHT = 4.0;
    /** Close-shot marker set at release. */
    private static final String CLOSE_TARGET_TAG = "firecontrolcompat:atgm_close";
    /** Horizontal release distance (round → aim point). */
    private static final String CLOSE_RANGE_TAG = "firecontrolcompat:atgm_close_range";

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    /** True when the entity is marked as an infrared top-attack round. */
    public static boolean isTopAttack(Entity shell) {
        try {
            return shell != null && shell.getPersistentData().getBoolean(TOP_ATTACK_TAG);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Position of a live, unblocked laser spot near {@code target}, or null when there is no lock.
     *
     * @return the painted spot position, or null
     */
    public static Vec3 paintedPoint(Level level, BlockPos muzzle, Vec3 target) {
        LaserSpots.Spot spot = paintedSpot(level, muzzle, target);
        return spot == null ? null : spot.position();
    }

    /** The whole live spot near {@code target}, or null when there is no valid lock. */
    public static LaserSpots.Spot paintedSpot(Level level, BlockPos muzzle, Vec3 target) {
        if (level == null || target == null) return null;
        try {
            // Prefer the laser code of a designator near the gun; fall back to any code.
            int preferred = muzzle == null ? 0
                    : LaserSpots.codeNear(level, Vec3.atCenterOf(muzzle), 64.0);
            LaserSpots.Spot spot = LaserSpots.find(preferred, target, LOCK_RANGE);
            if (spot == null) spot = LaserSpots.find(0, target, LOCK_RANGE);
            // Require a real, unblocked lock.
            if (spot == null || spot.position() == null || spot.blocked()) return null;
            return spot;
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info("{}ir-atgm: lock lookup failed: {}", PREFIX, t.toString());
            return null;
        }
    }

    /**
     * Marks an already-spawned round as an IR-guided ATGM aimed at {@code aim}, resets its flight
     * state, binds the target entity near the aim point and raises its base damage.
     *
     * @param shell the just-spawned round's entity
     * @param aim   the aim point the round will guide to
     */
    public static void armAtgm(InfraredMissileEntity shell, Vec3 aim) {
        if (shell == null || aim == null) return;
        var pd = shell.getPersistentData();
        boolean armed = pd.getBoolean(TOP_ATTACK_TAG);
        pd.putBoolean(TOP_ATTACK_TAG, true);
        pd.putDouble(TARGET_X, aim.x);
        pd.putDouble(TARGET_Y, aim.y);
        pd.putDouble(TARGET_Z, aim.z);
        pd.putBoolean(DIVING_TAG, false);
        // Clearing phase and counters makes a re-armed round start again from the no-phase branch
        // of nextPhase, with fresh report cadences.
        pd.remove(PHASE_TAG);
        pd.remove(PHASE_TICKS_TAG);
        pd.remove(NAV_TICKS_TAG);
        pd.remove(NAV_FIX_TAG);
        pd.remove(STEER_TICKS_TAG);
        pd.remove(AIM_TICKS_TAG);
        pd.remove(TARGET_UUID_TAG);
        // Without this stamp launchAgeTicks returns -1, and the launch window never opens for this
        // round.
        noteReleaseTick(shell, pd);
        // Close targets (under CLOSE_TARGET_RANGE) skip the top-attack profile.
        noteReleaseRange(shell, aim);
        // Bind the entity nearest to the aim point as the victim.
        bindTargetEntity(shell, aim);
        // Fixed bonus on top of the shell's base damage, applied once per round.
        if (!armed) shell.setBaseDamage(shell.getBaseDamage() + 6.0);
        reportImpactPoint(shell, aim, "RELEASE");
    }

    /** Remembers the round's release game-tick — the anchor for {@link #LAUNCH_TURN_TICKS}. */
    private static void noteReleaseTick(Entity shell, CompoundTag pd) {
        try {
            Level level = shell.level();
            // No level means no stamp, so inLaunchWindow stays false.
            if (level != null) pd.putLong(LAUNCH_TICK_TAG, level.getGameTime());
        } catch (Throwable ignored) {
        }
    }

    /** Ticks since this round was released, or -1 when the release never stamped a tick. */
    private static long launchAgeTicks(Entity shell) {
        try {
            if (shell == null || shell.level() == null) return -1;
            var pd = shell.getPersistentData();
            if (!pd.contains(LAUNCH_TICK_TAG)) return -1;
            return shell.level().getGameTime() - pd.getLong(LAUNCH_TICK_TAG);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /** True during the post-release fast-turn window of an ATGM round. */
    public static boolean inLaunchWindow(Entity shell) {
        if (!isTopAttack(shell)) return false;
        long age = launchAgeTicks(shell);
        // The window covers ages 0 to LAUNCH_TURN_TICKS − 1. A negative age (game time below the
        // stamp) is outside it.
        return age >= 0 && age < LAUNCH_TURN_TICKS;
    }

    /**
     * Binds the live entity whose bounding box lies closest to the locked snapshot point (within
     * {@link #TARGET_SEARCH_RADIUS}) as the round's target. Server side only.
     */
    private static void bindTargetEntity(Entity shell, Vec3 lock) {
        try {
            if (!(shell.level() instanceof ServerLevel level)
                    || !finite(lock)) return;
            // A zero-size box at the lock point inflated by 4 gives an 8-block cube to query.
            // Ranking then uses the distance to each candidate's box, not to its centre.
            AABB search = new AABB(lock, lock).inflate(TARGET_SEARCH_RADIUS);
            Entity best = null;
            double bestDistance = Double.MAX_VALUE;
            // Passing the shell as the excluded entity keeps the round from binding itself.
            for (Entity candidate : level.getEntities(shell, search, e -> e != null
                    && e.isAlive() && !e.isRemoved() && !e.isSpectator())) {
                double d = distanceToBox(candidate.getBoundingBox(), lock);
                // Strict comparison keeps the first-found candidate on equal distances.
                if (d < bestDistance) { bestDistance = d; best = candidate; }
            }
            if (best == null) return;
            shell.getPersistentData().putUUID(TARGET_UUID_TAG, best.getUUID());
            FireControlCompat.LOGGER.info("{}ir-atgm target: bound entity={} type={} box={} centre={} lock={} off={}",
                    PREFIX, best.getUUID(), best.getType().toShortString(), best.getBoundingBox(),
                    best.getBoundingBox().getCenter(), lock, String.format(Locale.ROOT, "%.2f", bestDistance));
        } catch (Throwable ignored) {
            // Without a bound entity the round keeps steering at the snapshot point.
        }
    }

    private static double distanceToBox(AABB box, Vec3 p) {
        // Per-axis gap is zero when the point lies within the box's extent on that axis. Example:
        // box x 0..2, point x 5 gives a gap of 3. A point inside the box gives distance 0.
        double x = Math.max(Math.max(box.minX - p.x, 0.0), p.x - box.maxX);
        double y = Math.max(Math.max(box.minY - p.y, 0.0), p.y - box.maxY);
        double z = Math.max(Math.max(box.minZ - p.z, 0.0), p.z - box.maxZ);
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Retries the target bind while no entity is bound: on a phase change and every
     * {@link #TARGET_BIND_RETRY_TICKS} ticks, at most {@link #TARGET_BIND_MAX_TRIES} times.
     */
    private static void rebindLate(Entity shell, Vec3 lock, Phase phase, Phase current, int ticks) {
        try {
            var pd = shell.getPersistentData();
            if (pd.contains(TARGET_UUID_TAG)) return; // already bound
            // When the phase has just changed (phase != current), a retry is made immediately.
            // Otherwise it waits for every TARGET_BIND_RETRY_TICKS-th tick of the phase.
            if (phase == current && ticks % TARGET_BIND_RETRY_TICKS != 0) return;
            // Retries triggered by a phase change use up tries too. A round makes at most
            // TARGET_BIND_MAX_TRIES bind attempts after release.
            int tries = pd.getInt(TARGET_BIND_TRIES_TAG);
            if (tries >= TARGET_BIND_MAX_TRIES) return; // stop searching
            pd.putInt(TARGET_BIND_TRIES_TAG, tries + 1);
            bindTargetEntity(shell, lock);
        } catch (Throwable ignored) {}
    }

    /**
     * At 10-tick spacing, the periodic retries alone span at most about 80 ticks of the phase.
     */
    private static final int TARGET_BIND_MAX_TRIES = 8;
    private static final int TARGET_BIND_RETRY_TICKS = 10;
    private static final String TARGET_BIND_TRIES_TAG = "firecontrolcompat:atgm_bind_tries";

    private record Impact(Vec3 point, String mode, String target) {}

    /**
     * Resolves the point the round should hit: the centre of the bound target entity while it is
     * alive and within {@link #SPACE_SUSPECT_DISTANCE}, otherwise the locked snapshot point.
     */
    private static Impact impactOf(Entity shell, Vec3 lock) {
        String target = pointLabel(lock);
        try {
            Level level = shell == null ? null : shell.level();
            var pd = shell == null ? null : shell.getPersistentData();
            // The bound entity is only looked up on a server level. Elsewhere the impact point is
            // always the snapshot.
            if (level instanceof ServerLevel server
                    && pd != null && pd.contains(TARGET_UUID_TAG)) {
                UUID victim = pd.getUUID(TARGET_UUID_TAG);
                if (victim != null) {
                    target = victim.toString();
                    Entity candidate = server.getEntity(victim);
                    if (candidate != null && candidate.isAlive() && !candidate.isRemoved()) {
                        Vec3 rawCollider = candidate.getBoundingBox().getCenter();
                        if (finite(rawCollider)
                                && rawCollider.distanceTo(shell.position()) <= SPACE_SUSPECT_DISTANCE) {
                            return new Impact(rawCollider, "geometry", target);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        return new Impact(lock, "snapshot", target);
    }

    private static String pointLabel(Vec3 point) {
        return point == null ? "-" : String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)", point.x, point.y, point.z);
    }

    /** Logs the release-time expected impact point. */
    private static void reportImpactPoint(Entity shell, Vec3 lock, String phaseLabel) {
        if (shell == null) return;
        try {
            reportAim(shell, impactOf(shell, lock), lock, phaseLabel, true);
        } catch (Throwable ignored) {
            // Telemetry must never become part of projectile lifecycle.
        }
    }

    private static final int AIM_REPORT_INTERVAL = 20;

    /** Throttled visibility for the exact coordinate handed to the missile's seeker. */
    private static void reportAim(Entity shell, Impact impact, Vec3 snapshot, String phase, boolean force) {
        try {
            var pd = shell.getPersistentData();
            // Forced reports also advance the counter, which shifts the following periodic report.
            int ticks = pd.getInt(AIM_TICKS_TAG) + 1;
            pd.putInt(AIM_TICKS_TAG, ticks);
            if (!force && ticks % AIM_REPORT_INTERVAL != 0) return;
            Vec3 p = impact.point();
            FireControlCompat.LOGGER.info("{}ir-atgm aim: target={} centre={} mode={} top-attack={} phase={} snapshot={} range={}",
                    PREFIX, impact.target(),
                    String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)", p.x, p.y, p.z), impact.mode(),
                    isTopAttack(shell), phase, snapshot,
                    String.format(Locale.ROOT, "%.1f", p.distanceTo(shell.position())));
        } catch (Throwable ignored) {
            // Diagnostics must never become part of flight control.
        }
    }

    /** Stores the release's aiming regime (see CLOSE_TARGET_RANGE). */
    private static void noteReleaseRange(Entity shell, Vec3 aim) {
        try {
            Vec3 muzzle = shell.position();
            // Measured from the round's position at arming time.
            double range = Math.hypot(aim.x - muzzle.x, aim.z - muzzle.z);
            // Horizontal range only, height is ignored. Exactly CLOSE_TARGET_RANGE still flies the
            // top-attack profile.
            boolean close = range < CLOSE_TARGET_RANGE;
            var pd = shell.getPersistentData();
            pd.putBoolean(CLOSE_TARGET_TAG, close);
            pd.putDouble(CLOSE_RANGE_TAG, range);
            if (close) // diagnostic: why this round skips the top-attack profile
                FireControlCompat.LOGGER.info("{}ir-atgm: top-attack skipped reason=close-target dist={} limit={} target={} from={}",
                        PREFIX, String.format(Locale.ROOT, "%.1f", range), CLOSE_TARGET_RANGE, aim, muzzle);
        } catch (Throwable ignored) {}
    }

    /** True for a round released closer than {@link #CLOSE_TARGET_RANGE} to its aim point. */
    public static boolean isCloseTarget(Entity shell) {
        try {
            return shell != null
                    && shell.getPersistentData().getBoolean(CLOSE_TARGET_TAG);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Reads the stored aim point for a top-attack round (null if absent/invalid). */
    public static Vec3 targetOf(Entity shell) {
        if (!isTopAttack(shell)) return null;
        var pd = shell.getPersistentData();
        // All three coordinates must be present, and a non-finite result is treated as no aim.
        if (!pd.contains(TARGET_X) || !pd.contains(TARGET_Y) || !pd.contains(TARGET_Z)) return null;
        Vec3 lock = new Vec3(pd.getDouble(TARGET_X), pd.getDouble(TARGET_Y), pd.getDouble(TARGET_Z));
        return finite(lock) ? lock : null;
    }

    /**
     * Overwrites the stored aim point of a round already in flight — the same store
     * {@link #armAtgm} writes, so the round's per-tick guidance steers to the new point.
     */
    public static void retarget(Entity shell, Vec3 newTarget) {
        // Does not check the top-attack flag. On an unarmed round the point is stored, but
        // targetOf ignores it until the flag is set.
        if (shell == null || newTarget == null || !finite(newTarget)) return;
        try {
            var pd = shell.getPersistentData();
            pd.putDouble(TARGET_X, newTarget.x);
            pd.putDouble(TARGET_Y, newTarget.y);
            pd.putDouble(TARGET_Z, newTarget.z);
            pd.remove(TARGET_UUID_TAG);
            bindTargetEntity(shell, newTarget);
        } catch (Throwable ignored) {}
    }

    /**
     * The guidance point, recomputed each tick from the current phase:
     * <ol>
     *   <li><b>CLIMB</b> – a waypoint pitched {@link #CLIMB_PITCH_DEG} up toward the target.</li>
     *   <li><b>CRUISE</b> – level flight at the ceiling above the target.</li>
     *   <li><b>DIVE</b> – straight at the impact point.</li>
     *   <li><b>TERMINAL</b> – midway between the impact point and {@code fallbackAim}.</li>
     * </ol>
     * Close-target rounds always fly DIVE toward a slightly lifted impact point. When there is no
     * sane stored aim, {@code fallbackAim} is returned.
     */
    public static Vec3 topAttackPoint(Entity shell, Vec3 fallbackAim) {
        Aim aim = aimOf(shell);
        // No stored aim, or an aim still beyond SPACE_SUSPECT_DISTANCE after correction, hands
        // steering back to the caller's point.
        if (aim == null || !aim.sane()) return fallbackAim;
        Vec3 topAttack = aim.point();
        Phase prev = phaseOf(shell);
        double dx = topAttack.x - shell.getX();
        double dz = topAttack.z - shell.getZ();
        // Horizontal range only; altitude is judged separately against the ceiling.
        double horiz = Math.hypot(dx, dz);
        double ceiling = topAttack.y + CLIMB_HEIGHT;

        // Read before storePhase, so this is the tick count of the previous phase. It is 0 when no
        // phase is stored yet.
        int ticks = phaseTicks(shell, prev);
        // Close-range shots skip the climb and dive straight at the point.
        if (isCloseTarget(shell)) {
            Phase phase = Phase.DIVE;
            reportNav(shell, aim, phase, horiz);
            // The counter only grows while the phase is unchanged. Any phase change restarts it at
            // 0.
            storePhase(shell, phase, phase == prev ? ticks + 1 : 0);
            if (phase != prev || ticks % PHASE_REPORT_INTERVAL == 0)
                reportPhase(shell, phase, prev, topAttack, horiz, ceiling);
            Impact impact = impactOf(shell, topAttack);
            reportAim(shell, impact, topAttack, phase.name(),
                    phase != prev || ticks % PHASE_REPORT_INTERVAL == 0);
            // Close shots never climb: every tick is DIVE toward the impact point lifted by
            // closeAim.
            return closeAim(impact.point(), horiz);
        }
        Phase phase = nextPhase(prev, shell, topAttack, horiz, ceiling, ticks);
        reportNav(shell, aim, phase, horiz);
        storePhase(shell, phase, phase == prev ? ticks + 1 : 0);
        if (phase != prev) reportPhase(shell, phase, prev, topAttack, horiz, ceiling);
        else if (ticks % PHASE_REPORT_INTERVAL == 0)
            reportPhase(shell, phase, prev, topAttack, horiz, ceiling);
        if (phase == Phase.DIVE || phase == Phase.TERMINAL) {
            rebindLate(shell, topAttack, phase, prev, ticks);
            Impact impact = impactOf(shell, topAttack);
            reportAim(shell, impact, topAttack, phase.name(), phase != prev);
            // In DIVE and TERMINAL the steering point is the bound entity's centre when available.
            // The ceiling waypoint (rideOverTop) stays on the locked snapshot.
            return aimFor(phase, shell, impact.point(), topAttack, fallbackAim, dx, dz, horiz, ceiling);
        }
        return aimFor(phase, shell, topAttack, topAttack, fallbackAim, dx, dz, horiz, ceiling);
    }

    /** A guidance point plus its diagnostics: coordinate space, how it was corrected, and sanity. */
    private record Aim(Vec3 point, String space, String fix, boolean sane) {}

    /**
     * The stored aim point, validated by its distance from the round. A point farther than
     * {@link #SPACE_SUSPECT_DISTANCE} is re-resolved as a world position and as a sub-level plot
     * position; the nearer candidate replaces the stored point. The result is sane only when it
     * lies within {@link #SPACE_SUSPECT_DISTANCE}.
     */
    private static Aim aimOf(Entity shell) {
        if (shell == null) return null;
        Vec3 stored = targetOf(shell);
        if (stored == null) return null;
        Vec3 origin = shell.position();
        double dist = stored.distanceTo(origin);
        Vec3 point = stored;
        String fix = "none";
        try {
            Level level = shell.level();
            if (level != null && dist > SPACE_SUSPECT_DISTANCE) {
                Vec3 world = SubLevelPositions.worldPosition(level, stored);
                Vec3 plot = SubLevelPositions.plotPosition(level, stored, origin);
                double best = dist;
                // A candidate must be more than 1 block nearer to win. A re-resolution that
                // returns roughly the stored point therefore never counts as a fix.
                if (world != null && world.distanceTo(origin) < best - 1.0) {
                    point = world; best = world.distanceTo(origin); fix = "world";
                }
                if (plot != null && plot.distanceTo(origin) < best - 1.0) {
                    point = plot; best = plot.distanceTo(origin); fix = "stored";
                }
                // Reference comparison on purpose: it is true only when one of the candidates
                // replaced the stored vector.
                if (point != stored) {
                    dist = best;
                    // Storing the corrected point means the next targetOf already returns it.
                    // Later ticks then pass the distance check without resolving it again.
                    retarget(shell, point); // one corrected truth for every later reader
                }
            }
        } catch (Throwable ignored) {}
        String space = "world";
        try {
            if (SubLevelPositions.inPlotSpace(shell.level(), point)) space = "sublevel";
        } catch (Throwable ignored) {}
        // Sanity uses the corrected distance. If neither candidate comes within
        // SPACE_SUSPECT_DISTANCE, topAttackPoint ignores the stored aim and returns its fallback.
        return new Aim(point, space, fix, dist <= SPACE_SUSPECT_DISTANCE);
    }

    /**
     * Raw navigation telemetry: what the seeker holds, where the round is, which way it points and
     * whether the point looks sane. Logged when the fix kind changes and every
     * {@link #NAV_REPORT_INTERVAL} ticks.
     */
    private static void reportNav(Entity shell, Aim aim, Phase phase, double horiz) {
        try {
            var pd = shell.getPersistentData();
            int ticks = pd.getInt(NAV_TICKS_TAG) + 1;
            pd.putInt(NAV_TICKS_TAG, ticks);
            String fix = pd.getString(NAV_FIX_TAG);
            // With no fix stored yet, the first call counts as a change and is always logged.
            boolean changed = !aim.fix().equals(fix);
            pd.putString(NAV_FIX_TAG, aim.fix());
            if (!changed && ticks % NAV_REPORT_INTERVAL != 0) return;
            Vec3 v = shell.getDeltaMovement();
            FireControlCompat.LOGGER.info(
                    "{}ir-atgm nav: phase={} pos={} target={} dir={} space={} dist={} horiz={} fix={} sane={}",
                    PREFIX, phase == null ? "NONE" : phase.name(), shell.position(), aim.point(),
                    v.lengthSqr() < 1.0e-9 ? Vec3.ZERO : v.normalize(), aim.space(),
                    String.format(Locale.ROOT, "%.1f", aim.point().distanceTo(shell.position())),
                    String.format(Locale.ROOT, "%.1f", horiz), aim.fix(), aim.sane());
        } catch (Throwable ignored) {}
    }

    /** Guided flight phases, in engagement order. */
    public enum Phase {
        /** Climb toward the ceiling above the target. */
        CLIMB,
        /** Level flight at the ceiling until within pull-down range. */
        CRUISE,
        /** Within pull-down range: drive straight onto the impact point. */
        DIVE,
        /** Inside the last metres: final approach onto the impact point. */
        TERMINAL;

        /** Persisted phase code (0 = no phase yet). */
        public int code() { return ordinal() + 1; }
        public static Phase of(int code) {
            // Code 0 (tag absent) and out-of-range codes both read as "no phase yet".
            return code <= 0 || code > values().length ? null : values()[code - 1];
        }
    }

    /** Next phase from the current one, altitude, horizontal range and time in phase. */
    private static Phase nextPhase(Phase prev, Entity shell, Vec3 roof,
            double horiz, double ceiling, int ticks) {
        double y = shell.getY();
        boolean airborne = y >= ceiling;
        boolean underRoof = horiz <= PULLDOWN_RANGE;
        // First guidance tick (no stored phase): inside PULLDOWN_RANGE the round dives at once,
        // whatever its altitude.
        if (prev == null) return airborne
                ? (horiz <= PULLDOWN_RANGE ? Phase.DIVE : Phase.CRUISE)
                : (horiz <= PULLDOWN_RANGE ? Phase.DIVE : Phase.CLIMB);
        return switch (prev) {
            // CLIMB goes straight to DIVE once inside PULLDOWN_RANGE. Otherwise it leaves for
            // CRUISE on reaching the ceiling or after CLIMB_TIMEOUT_TICKS (200 ticks, 10 s at 20
            // tps), whichever comes first.
            case CLIMB -> underRoof ? Phase.DIVE : (airborne || ticks >= CLIMB_TIMEOUT_TICKS ? Phase.CRUISE : Phase.CLIMB);
            // CRUISE also dives when the round has sunk to within 2 blocks of the roof height,
            // even while still beyond pull-down range.
            case CRUISE -> underRoof || y <= roof.y + 2.0 ? Phase.DIVE : Phase.CRUISE;
            // DIVE and TERMINAL only ever lead to each other. TERMINAL drops back to DIVE if the
            // range grows past TERMINAL_RANGE while the round is still more than 3 blocks above
            // the roof.
            case DIVE, TERMINAL -> horiz <= TERMINAL_RANGE || y <= roof.y + 3.0 ? Phase.TERMINAL : Phase.DIVE;
        };
    }

    /** Lift per block of horizontal range applied to the close-shot aim point. */
    private static final double CLOSE_LIFT_FRACTION = 0.35;

    /**
     * Close-shot aim: the impact point raised by a fraction of the horizontal range, capped at
     * {@link #CLOSE_LIFT_HEIGHT}, so the lift shrinks to nothing as the round arrives.
     */
    private static Vec3 closeAim(Vec3 point, double horiz) {
        // Example: at 10 blocks range the lift is min(4, 3.5) = 3.5. At 20 blocks it is 7, capped
        // to 4. The lift stops being capped below about 11.4 blocks and reaches 0 at the target.
        double lift = Math.min(CLOSE_LIFT_HEIGHT, Math.max(0.0, horiz) * CLOSE_LIFT_FRACTION);
        return new Vec3(point.x, point.y + lift, point.z);
    }

    private static Vec3 aimFor(Phase phase, Entity shell, Vec3 topAttack, Vec3 rideOverTop,
            Vec3 fallbackAim, double dx, double dz, double horiz, double ceiling) {
        if (phase == null) return fallbackAim;
        return switch (phase) {
            case CLIMB -> {
                // Waypoint CLIMB_LEAD ahead, pitched CLIMB_PITCH_DEG up along the bearing to the target.
                double up = Math.toRadians(CLIMB_PITCH_DEG);
                double cu = Math.cos(up);
                double hx, hz;
                // Directly above the target the bearing cannot be normalised, so it is taken from
                // the current motion instead.
                if (horiz > 0.001) {
                    hx = dx / horiz;
                    hz = dz / horiz;
                } else {
                    Vec3 v = shell.getDeltaMovement(); // directly over the target: keep the current course
                    double len = Math.hypot(v.x, v.z);
                    hx = len > 1.0e-6 ? v.x / len : 0.0;
                    // With no horizontal motion either, the heading defaults to +Z.
                    hz = len > 1.0e-6 ? v.z / len : 1.0;
                }
                // Unit bearing times cos(65°) horizontally and sin(65°) vertically. With a
                // 24-block lead the waypoint is about 10.1 blocks out and 21.8 blocks up.
                yield new Vec3(shell.getX() + hx * cu * CLIMB_LEAD, shell.getY() + Math.sin(up) * CLIMB_LEAD,
                        shell.getZ() + hz * cu * CLIMB_LEAD);
            }
            // Level flight at the ceiling above the target.
            case CRUISE -> new Vec3(rideOverTop.x, ceiling, rideOverTop.z);

            case DIVE -> topAttack;
            // Midway between the impact point and the fallback aim.
            case TERMINAL -> fallbackAim == null ? topAttack : blend(topAttack, fallbackAim);
        };
    }

    /** Midpoint between two guidance points. */
    private static Vec3 blend(Vec3 a, Vec3 b) {
        // Example: a = (0,0,0) and b = (10,4,0) give (5,2,0).
        return a.add(b.subtract(a).scale(0.5));
    }

    /** The phase a shell is currently flying (null before its first guidance tick). */
    public static Phase phaseOf(Entity shell) {
        try {
            return shell == null ? null : Phase.of(shell.getPersistentData().getInt(PHASE_TAG));
        } catch (Throwable t) {
            return null;
        }
    }

    private static int phaseTicks(Entity shell, Phase phase) {
        if (shell == null || phase == null) return 0;
        try {
            // A negative stored count is read as 0.
            return Math.max(0, shell.getPersistentData().getInt(PHASE_TICKS_TAG));
        } catch (Throwable t) {
            return 0;
        }
    }

    private static void storePhase(Entity shell, Phase phase, int ticks) {
        if (shell == null || phase == null) return;
        try {
            var pd = shell.getPersistentData();
            pd.putInt(PHASE_TAG, phase.code());
            pd.putInt(PHASE_TICKS_TAG, Math.max(0, ticks));
            // DIVING_TAG always mirrors the stored phase: true only for DIVE and TERMINAL.
            pd.putBoolean(DIVING_TAG, phase == Phase.DIVE || phase == Phase.TERMINAL);
        } catch (Throwable ignored) {}
    }

    /**
     * Single structured record of a phase: requested pitch of the steering aim, the round's
     * altitude vs the target and ceiling, and the horizontal range.
     */
    private static void reportPhase(Entity shell, Phase next, Phase prev, Vec3 topAttack,
            double horiz, double ceiling) {
        try {
            double y = shell.getY();
            double pitchDeg = next == Phase.CLIMB ? CLIMB_PITCH_DEG
                    : (next == Phase.CRUISE ? Math.toDegrees(Math.atan2(ceiling - y, Math.max(horiz, 1.0e-3)))
                                            : Math.toDegrees(Math.atan2(topAttack.y - y, Math.max(horiz, 1.0e-3))));
            FireControlCompat.LOGGER.info("{}ir-atgm: top-attack phase={} pitch={} y={} targetY={} ceiling={} dist={} from={} speed={} at={}",
                    PREFIX, next,
                    String.format(Locale.ROOT, "%+.1f", pitchDeg),
                    String.format(Locale.ROOT, "%.1f", y),
                    String.format(Locale.ROOT, "%.1f", topAttack.y),
                    String.format(Locale.ROOT, "%.1f", ceiling),
                    String.format(Locale.ROOT, "%.1f", horiz),
                    prev == null ? "-" : prev.name(),
                    String.format(Locale.ROOT, "%.2f", shell.getDeltaMovement().length()),
                    shell.position());
        } catch (Throwable ignored) {
        }
    }

    /** The flight speed of the round: launch speed inside the launch window, else its phase speed. */
    public static double speedFor(Entity shell) {
        // The launch window overrides the phase speed.
        if (inLaunchWindow(shell)) return LAUNCH_SPEED;
        return speedFor(phaseOf(shell));
    }

    public static double speedFor(Phase phase) {
        // Before the first guidance tick a round flies at climb speed.
        return phase == null ? CLIMB_SPEED : switch (phase) {
            case CLIMB -> CLIMB_SPEED;
            case CRUISE -> CRUISE_SPEED;
            case DIVE, TERMINAL -> DIVE_SPEED;
        };
    }

    /**
     * Per-tick turn limit for the steering, in degrees (−1: unlimited — not a top-attack round).
     * The launch window allows at least {@link #LAUNCH_TURN_DEGREES}.
     */
    public static double turnLimitDegrees(Entity shell) {
        // The -1 sentinel marks a round without the top-attack flag.
        if (!isTopAttack(shell)) return -1.0;
        double leg = legTurnLimitDegrees(phaseOf(shell));
        // The launch window can only raise the leg limit, never lower it.
        return inLaunchWindow(shell) ? Math.max(leg, IrAtgm.LAUNCH_TURN_DEGREES) : leg;
    }

    /** Per-leg turn limit; no phase yet counts as the climb. */
    private static double legTurnLimitDegrees(Phase phase) {
        return phase == null ? CLIMB_TURN_DEGREES : switch (phase) {
            case CLIMB -> CLIMB_TURN_DEGREES;
            case CRUISE -> CRUISE_TURN_DEGREES;
            case DIVE, TERMINAL -> DIVE_TURN_DEGREES;
        };
    }

    /** SERVER: record one steering commit's result (old dir → new dir, requested authority). */
    public static void reportSteer(Entity shell, Vec3 oldDir, Vec3 newDir, double aimDegrees, double limitDegrees) {
        if (shell == null) return;
        try {
            var pd = shell.getPersistentData();
            int ticks = pd.getInt(STEER_TICKS_TAG) + 1;
            pd.putInt(STEER_TICKS_TAG, ticks);
            if (ticks % STEER_REPORT_INTERVAL != 0) return;
            // atan2(|a×b|, a·b) stays accurate for tiny angles, where acos loses precision. The
            // clamp assumes unit directions. Example: perpendicular directions give atan2(1, 0) =
            // 90°.
            double actual = Math.toDegrees(Math.atan2(oldDir.cross(newDir).length(),
                    Math.max(-1.0, Math.min(1.0, oldDir.dot(newDir)))));
            FireControlCompat.LOGGER.info("{}ir-atgm steer: phase={} limit={}deg from={} to={} turned={}deg wanted={}deg at={}",
                    PREFIX, phaseOf(shell) == null ? "NONE" : phaseOf(shell).name(),
                    String.format(Locale.ROOT, "%.1f", limitDegrees), oldDir, newDir,
                    String.format(Locale.ROOT, "%.2f", actual),
                    String.format(Locale.ROOT, "%.1f", aimDegrees), shell.position());
        } catch (Throwable ignored) {}
    }

    /** Rescales the round's velocity to the current phase's speed, keeping its direction. */
    public static void applySpeed(Entity shell) {
        if (shell == null) return;
        try {
            Phase phase = phaseOf(shell);
            double speed = speedFor(phase);
            Vec3 v = shell.getDeltaMovement();
            double length = v.length();
            // A near-zero velocity has no usable direction and is left as it is.
            if (length > 1.0e-4)
                shell.setDeltaMovement(v.scale(speed / length));
            // Commanded speed vs the speed the round actually had this tick.
            int ticks = phaseTicks(shell, phase);
            // Shares the phase counter, so it reports on tick 0 of each phase and every 10 ticks
            // after.
            if (ticks % SPEED_REPORT_INTERVAL == 0)
                FireControlCompat.LOGGER.info("{}ir-atgm speed: phase={} v={} real={} y={} at={}",
                        PREFIX, phase == null ? "NONE" : phase.name(),
                        String.format(Locale.ROOT, "%.2f", speed),
                        String.format(Locale.ROOT, "%.2f", length),
                        String.format(Locale.ROOT, "%.1f", shell.getY()), shell.position());
        } catch (Throwable ignored) {}
    }

    /** Spawns the shaped-charge metal jet at the impact point along the round's flight direction. */
    public static void heatWarhead(Entity warhead, Vec3 point) {
        if (warhead == null || point == null || !(warhead.level() instanceof ServerLevel level)) return;
        Vec3 flight = warhead.getDeltaMovement();
        // Without usable motion the jet is aimed straight down.
        if (flight == null || flight.lengthSqr() < 1.0e-6) flight = new Vec3(0.0, -1.0, 0.0);
        try {
            // Looked up reflectively so this class does not depend on that class at load time. A
            // missing class or method, or an exception in spawnFrom, only logs "unavailable".
            Class<?> type = Class.forName("com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.MetalJetProjectile");
            Object created = type.getMethod("spawnFrom", Level.class,
                    Position.class, Vec3.class, Entity.class)
                    .invoke(null, level, point, flight.normalize(), warhead);
            FireControlCompat.LOGGER.info(
                    "{}ir-atgm: damage=heat jet={} at={} dir={} target={}",
                    PREFIX, created != null, point, flight.normalize(), targetOf(warhead));
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info("{}ir-atgm: damage=heat jet=unavailable at={} reason={}",
                    PREFIX, point, t.toString());
        }
    }

    /** One structured release-time record. */
    public static void reportLaunch(Entity shell, Vec3 lock, boolean diving) {
        FireControlCompat.LOGGER.info("{}ir-atgm: locked=true target={} launch={} top-attack={} damage=heat round={}",
                PREFIX, lock, shell == null ? null : shell.position(), diving,
                shell == null ? "-" : Integer.toString(shell.getId()));
        reportLaunchWindow(shell);
    }

    /**
     * Logs the launch-window settings together with the pitch-up still needed from the round's
     * release pitch to {@link #CLIMB_PITCH_DEG} and the ticks that takes at the launch turn rate.
     */
    private static void reportLaunchWindow(Entity shell) {
        if (shell == null) return;
        try {
            double muzzlePitchDeg = 0.0;
            Vec3 v = shell.getDeltaMovement();
            if (v != null && v.lengthSqr() > 1.0e-8)
                muzzlePitchDeg = Math.toDegrees(Math.atan2(v.y, Math.max(Math.hypot(v.x, v.z), 1.0e-6)));
            double climbNeededDeg = Math.max(0.0, CLIMB_PITCH_DEG - muzzlePitchDeg);
            FireControlCompat.LOGGER.info("{}ir-atgm launch: stiff-ticks={} turn-limit={}deg speed={} window={}t popup={}deg popup-ticks={} climb-speed={} close-limit={}",
                    PREFIX, LAUNCH_STIFF_TICKS,
                    String.format(Locale.ROOT, "%.1f", LAUNCH_TURN_DEGREES),
                    String.format(Locale.ROOT, "%.2f", LAUNCH_SPEED),
                    LAUNCH_TURN_TICKS,
                    String.format(Locale.ROOT, "%.1f", climbNeededDeg),
                    (int)Math.ceil(climbNeededDeg / LAUNCH_TURN_DEGREES),
                    String.format(Locale.ROOT, "%.2f", CLIMB_SPEED),
                    (int) CLOSE_TARGET_RANGE);
        } catch (Throwable ignored) {}
    }
}
