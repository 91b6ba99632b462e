/*
 * Simulates proximity fuzes on the server: each call sweeps a target's last-tick path against
 * interceptor entities found near it and, when the closest approach falls inside the interceptor's
 * fuze radius, detonates both and plays a burst effect. Targets come from three sources: virtual
 * missiles held by a MissileManager (interceptNearby), entity missiles from MathMissileMirror, and
 * rounds from InFlightRounds (sweepLevel). Interceptors are searched in the root level and in
 * every sub-level whose world bounds overlap the search box. Each detonation tries a chain of
 * strategies in turn, from the shell's own reflected detonate method down to a look-only vanilla
 * explosion. Static fields hold reflection handles, a per-tick sub-level cache, a per-type missile
 * cache and counters that are logged once per 40-tick scan window and once per 100-tick cost
 * window.
 */
package com.cytalix.firecontrolcompat.missile;

import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileDetonation;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.hooya.stabilizedturret.content.missile.MissileManager;
import com.hooya.stabilizedturret.content.missile.VirtualMissile;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.StartupProbe;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;
import com.cytalix.firecontrolcompat.iff.IffOwnership;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.CreateBigCannons;
import rbasamoyai.createbigcannons.munitions.autocannon.flak.FlakExplosion;

/**
 * Static-only holder; every member is static and the constructor is private.
 */
public final class MathIntercept {
    private static final String PREFIX = "[firecontrolcompat] ";

    static {
        // Static initializers run in textual order, so this call and the staticEnd call in the
        // last static block bracket the setup of every static field declared between them.
        StartupProbe.staticBegin("MathIntercept");
    }

    /**
     * Reflective handle to MissileManager's private "level" field. It stays null until a lookup
     * succeeds, so a failed lookup is tried again on the next call.
     */
    private static java.lang.reflect.Field levelField;

    /**
     * Reads the manager's level through reflection and returns null if the field cannot be read or
     * does not hold a ServerLevel.
     */
    public static ServerLevel levelOf(MissileManager m) {
        try {
            if (levelField == null) {
                java.lang.reflect.Field f = MissileManager.class.getDeclaredField("level");
                f.setAccessible(true);
                levelField = f;
            }
            Object lv = levelField.get(m);
            return lv instanceof ServerLevel sl ? sl : null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Always returns an empty immutable list; virtual missiles are read from
     * MissileManager.missiles() in interceptNearby instead.
     */
    @Deprecated
    public static Collection<VirtualMissile> missilesOf(ServerLevel level) {
        return java.util.List.of();
    }

    private MathIntercept() {}

    /**
     * Checks each virtual missile of the manager against nearby interceptors, then flushes the
     * scan log. Any exception is swallowed, and in that case flushWindow is skipped for this call.
     */
    public static void interceptNearby(MissileManager mm, ServerLevel level) {
        try {
            Collection<VirtualMissile> all = mm.missiles();
            // Takes the maximum rather than the sum because the same missiles are counted again on
            // every tick of the window.
            windowMissiles = Math.max(windowMissiles, all == null ? 0 : all.size());
            if (all != null) {
                for (VirtualMissile missile : all) {
                    if (missile == null) continue;
                    checkOne(mm, level, missile);
                }
            }
            flushWindow(level);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Logs the window counters at most once per SCAN_WINDOW_TICKS game ticks and then resets them.
     * Example: with windowAt 100, a call at tick 130 returns early (30 < 40) and a call at tick
     * 140 logs. A zero windowAt makes the first call log at once.
     */
    private static void flushWindow(ServerLevel level) {
        long now = level.getGameTime();
        if (windowAt != 0 && now - windowAt < SCAN_WINDOW_TICKS) return;
        windowAt = now;
        FireControlCompat.LOGGER.info(PREFIX + "math-intercept scan: missiles={} rounds={} shells={} nearest={} subs={}",
                windowMissiles, windowRounds, windowShells,
                windowNearest == Double.MAX_VALUE ? "none" : String.format(java.util.Locale.ROOT, "%.2f", windowNearest),
                subLevels(level).size());
        // windowNearest goes back to MAX_VALUE so the next log prints "none" until an accepted
        // interceptor is measured.
        windowMissiles = 0; windowRounds = 0; windowShells = 0; windowNearest = Double.MAX_VALUE;
    }

    /**
     * Fuze check for one virtual missile. Its swept segment runs from previousPosition to
     * position, and the interceptor is fired before the manager is asked to detonate the missile.
     */
    private static void checkOne(MissileManager mm, ServerLevel level, VirtualMissile missile) {
        Vec3 end = missile.position();
        if (end == null) return;
        Vec3 start = missile.previousPosition();
        // A missing or non-finite previous position collapses the segment to a single point at the
        // current position.
        if (start == null || !finite(start)) start = end;
        // No self entity is passed, so rejectReason rejects no candidate and the nearest
        // interceptor of any owner is eligible.
        Sweep s = sweep(level, start, end, null);
        if (s == null) return;
        if (s.skip() != null || s.shell() == null) return;
        // Outside the trigger radius the only effect is the throttled "near" log line.
        if (s.distance() > s.trigger()) {
            scanLog(level, missile.id().toString(), s.shell(), s.distance(), s.trigger());
            return;
        }
        // The interceptor is marked and detonated here even if the missile detonation below is
        // refused; in that case no burst effect is played and no intercept mark is recorded.
        Boom b = fireShell(level, s.shell(), s.point());
        FireControlCompat.LOGGER.info(PREFIX + "math-fuze: shell={} missile={} dist={} radius={} detonated={}",
                s.shell().getType().toString(), missile.id(),
                String.format(java.util.Locale.ROOT, "%.2f", s.distance()),
                String.format(java.util.Locale.ROOT, "%.2f", s.trigger()), b.method());
        if (!detonate(mm, level, missile, s.point())) {
            FireControlCompat.LOGGER.info(PREFIX + "math-intercept skipped reason=detonate-refused missile={} at={}",
                    missile.id(), s.point());
            return;
        }
        int vfx = interceptBurst(level, s.point());
        // Stores the intercept point in InterceptMarks together with the current game time.
        InterceptMarks.remember(level, s.point(), now(level));
        FireControlCompat.LOGGER.info(PREFIX + "math-intercept(swept): missile={} by={} dist={} at={} radius={} vfx={} body={}",
                missile.id(), s.shell().getType().toString(),
                String.format(java.util.Locale.ROOT, "%.2f", s.distance()),
                s.point(), String.format(java.util.Locale.ROOT, "%.2f", s.trigger()), vfx, b.method());
    }

    /**
     * Per-level sweep over entity targets, always run on the root level. Mirrored missiles are
     * checked first, then live rounds, with the elapsed wall-clock time recorded for the cost log.
     * If anything throws, the sweep is logged as skipped and no cost is recorded for that call.
     */
    public static void sweepLevel(ServerLevel level) {
        long t0 = System.nanoTime();
        try {
            ServerLevel r = rootLevel(level);
            reportArmed(r);
            List<Entity> missiles = MathMissileMirror.missiles(r);
            windowMissiles = Math.max(windowMissiles, missiles.size());
            for (Entity missile : missiles) checkTarget(r, missile);
            List<Entity> shells = InFlightRounds.live(r);
            windowRounds = Math.max(windowRounds, shells.size());
            // The logged "missiles" count therefore covers missiles and rounds together, while
            // windowRounds also tracks rounds on their own.
            windowMissiles = Math.max(windowMissiles, missiles.size() + shells.size());
            for (Entity shell : shells) {
                // Rounds still under InFlightRounds' age guard are not checked this tick; the skip
                // is logged once per round and reason.
                if (InFlightRounds.guarded(shell)) { reportSkip(shell, "guard-age", "-", "-"); continue; }
                checkTarget(r, shell);
            }
            flushWindow(r);
            recordCost(r, System.nanoTime() - t0, missiles.size());
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info(PREFIX + "math-intercept sweep skipped: {}", t.toString());
        }
    }

    /**
     * Cost-window accumulators. They are summed across calls and flushed every COST_WINDOW_TICKS
     * game ticks. The query and skip counters are incremented in interceptors().
     */
    private static long costWindowAt;
    private static long costWindowNanos;
    private static long costWindowTicks;
    private static long costWindowQueries;
    private static long costWindowSkipped;
    private static int costWindowPeakMissiles;
    private static final long COST_WINDOW_TICKS = 100L;

    /**
     * Average sweep cost in microseconds per call, updated at each cost-window flush. It is
     * volatile so a reader on another thread sees the latest written value.
     */
    private static volatile long costPerTickUs;

    /**
     * Adds one sweep's duration to the window and, once the window has run its length, publishes
     * and logs the average. Example: 100 calls totalling 25,000,000 ns give 25,000 µs / 100 = 250
     * µs. The tick counter counts calls, not elapsed game ticks.
     */
    private static void recordCost(ServerLevel level, long nanos, int missiles) {
        if (level == null) return;
        long now;
        try { now = level.getGameTime(); } catch (Throwable t) { return; }
        costWindowNanos += Math.max(0L, nanos);
        costWindowTicks += 1L;
        costWindowPeakMissiles = Math.max(costWindowPeakMissiles, missiles);
        // A zero costWindowAt makes the very first call flush at once; after that, a flush happens
        // only once at least 100 game ticks have passed.
        if (costWindowAt != 0L && now - costWindowAt < COST_WINDOW_TICKS) return;
        long ticks = Math.max(1L, costWindowTicks);
        costPerTickUs = costWindowNanos / 1000L / ticks;
        FireControlCompat.LOGGER.info(PREFIX + "math-intercept cost: us={} missiles={} plots={} queries={} skipped={} ticks={}",
                costWindowNanos / 1000L / ticks, costWindowPeakMissiles, subLevels(level).size(),
                costWindowQueries, costWindowSkipped, ticks);
        costWindowAt = now;
        costWindowNanos = 0L; costWindowTicks = 0L; costWindowQueries = 0L; costWindowSkipped = 0L;
        costWindowPeakMissiles = 0;
    }

    /**
     * One-shot flag so the armed configuration line is logged only once while the class is loaded.
     */
    private static boolean armedReported;

    private static void reportArmed(ServerLevel level) {
        if (armedReported) return;
        armedReported = true;
        FireControlCompat.LOGGER.info(PREFIX + "math-intercept armed: interceptor=<projectile|cbc|beam-riding|missile-key|tanshe>"
                        + " search={} fuse=shell{} missile{} plots={} takeoff={}",
                String.format(java.util.Locale.ROOT, "%.1f", RADIUS),
                String.format(java.util.Locale.ROOT, "%.1f", DEFAULT_FUZE_RADIUS),
                String.format(java.util.Locale.ROOT, "%.1f", DEFAULT_MISSILE_FUZE_RADIUS),
                subLevels(level).size(), "missile-detach+math-discard");
    }

    /**
     * Fuze check for one entity target, using its delta movement as the swept path. The target is
     * marked spent and untracked before anything detonates, so a later sweep stops at the spent
     * check even if the detonation calls below throw.
     */
    private static void checkTarget(ServerLevel level, Entity target) {
        if (target == null || target.isRemoved() || !target.isAlive()) return;
        // Targets whose safety fuse BeamRidingMissileEntity does not report as armed are reported
        // and ignored for interception.
        if (!com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity.safetyFuseArmed(target)) {
            com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity.reportSafetyFuse(target, "intercept");
            return;
        }
        if (InFlightRounds.spent(target)) return;
        Vec3 end = target.position();
        if (end == null || !finite(end)) return;
        Vec3 move = target.getDeltaMovement();
        // The start point is one tick back along the current motion. Example: end (10,64,10) with
        // motion (2,0,0) gives start (8,64,10).
        Vec3 start = move == null ? end : end.subtract(move);
        if (!finite(start)) start = end;
        Sweep s = sweep(level, start, end, target);
        if (s == null) return;
        // A skip reason means only a rejected interceptor (same owner, self or guard age) came
        // within its gate radius; this is logged once per target and reason, and nothing fires.
        if (s.skip() != null) {
            reportSkip(target, s.skip(), s.shell() == null ? "-" : registryName(s.shell()),
                    String.format(java.util.Locale.ROOT, "%.2f", s.distance()));
            return;
        }
        if (s.shell() == null) return;
        if (s.distance() > s.trigger()) {
            scanLog(level, String.valueOf(target.getUUID()), s.shell(), s.distance(), s.trigger());
            return;
        }
        // An interceptor that has already fuzed cannot trigger a second intercept; the target is
        // left untouched.
        if (com.cytalix.firecontrolcompat.missile.MathIntercept.fuzeSpent(s.shell())) return;
        InFlightRounds.markSpent(target);
        InFlightRounds.untrack(target);
        Boom b = fireShell(level, s.shell(), s.point());
        FireControlCompat.LOGGER.info(PREFIX + "math-fuze: shell={} missile={} dist={} radius={} detonated={}",
                s.shell().getType().toString(), target.getUUID(),
                String.format(java.util.Locale.ROOT, "%.2f", s.distance()),
                String.format(java.util.Locale.ROOT, "%.2f", s.trigger()), b.method());
        // true only when the target's own BeamRidingMissileEntity detonation succeeded; otherwise
        // a reference blast was attempted at the point.
        boolean own = detonateTarget(target, level, s.point(), s.shell());
        // The target is discarded whichever detonation path ran, so it cannot fly on after an
        // intercept.
        if (!target.isRemoved()) target.discard();
        int vfx = interceptBurst(level, s.point());
        InterceptMarks.remember(level, s.point(), now(level));
        // s.missile() describes the interceptor, not the target, and selects which log format is
        // used.
        if (s.missile()) {
            FireControlCompat.LOGGER.info(PREFIX + "math-intercept(missile): missile={} by={} dist={} radius={}"
                            + " reason=ok boom={} effect=spawned body={} vfx={}", target.getUUID(),
                    registryName(s.shell()),
                    String.format(java.util.Locale.ROOT, "%.2f", s.distance()),
                    String.format(java.util.Locale.ROOT, "%.2f", s.trigger()),
                    own ? "own" : "reference", b.method(), vfx);
            return;
        }
        FireControlCompat.LOGGER.info(PREFIX + "math-intercept(swept): missile={} type={} by={} dist={} at={}"
                        + " radius={} reason=ok boom={} vfx={} body={}",
                target.getUUID(), target.getType().toString(), s.shell().getType().toString(),
                String.format(java.util.Locale.ROOT, "%.2f", s.distance()), s.point(),
                String.format(java.util.Locale.ROOT, "%.2f", s.trigger()), own ? "own" : "reference", vfx, b.method());
    }

    /**
     * Beam-riding targets detonate themselves and return true. Other targets, and beam-riding ones
     * whose detonate throws, get an AtgmBoom blast at the point and return false. Failures are
     * logged, not rethrown.
     */
    private static boolean detonateTarget(Entity target, ServerLevel level, Vec3 point, Entity shell) {
        if (target instanceof BeamRidingMissileEntity brm) {
            try { brm.detonate(point, "intercept:" + registryName(shell)); return true; }
            catch (Throwable t) { FireControlCompat.LOGGER.info(PREFIX + "math-intercept: round {} refused its own detonation: {}", target.getUUID(), t.toString()); }
        }
        try { com.cytalix.firecontrolcompat.AtgmBoom.blastAt(level, point, "intercept:" + registryName(shell)); }
        catch (Throwable t) { FireControlCompat.LOGGER.info(PREFIX + "math-intercept: reference burst refused at {}: {}", point, t.toString()); }
        return false;
    }

    /**
     * Result of one sweep: the chosen interceptor, its closest distance, the closest point on the
     * target's segment, the trigger radius, whether the interceptor counts as a missile, and a
     * reject reason that is non-null only when the chosen interceptor was a rejected one.
     */
    private record Sweep(Entity shell, double distance, Vec3 point, double trigger, boolean missile, String skip) {}

    /**
     * Finds the interceptor whose last-tick segment passes closest to the target's segment inside
     * a box around that segment grown by RADIUS. The nearest accepted interceptor wins. If none is
     * accepted, the nearest rejected one is returned with its reason, but only if it lies within
     * its own gate. Returns null when nothing qualifies.
     */
    private static Sweep sweep(ServerLevel level, Vec3 start, Vec3 end, Entity self) {
        if (level == null || end == null) return null;
        AABB band = new AABB(start == null ? end : start, end).inflate(RADIUS);
        List<Entity> shells = interceptors(level, band);
        if (shells.isEmpty()) return null;
        // Summed, not maxed, across every sweep in the window, so the logged "shells" value counts
        // candidate checks rather than distinct entities.
        windowShells += shells.size();
        double best = Double.MAX_VALUE;
        Entity bestShell = null;
        Vec3 bestPoint = end;
        double reject = Double.MAX_VALUE;
        Entity rejectShell = null;
        Vec3 rejectPoint = null;
        String rejectWhy = null;
        Vec3 segStart = start == null ? end : start;
        for (Entity shell : shells) {
            Vec3 sp = worldPosition(shell);
            if (!finite(sp)) continue;
            Vec3 sv = worldVelocity(shell);
            // The interceptor's segment is rebuilt the same way as the target's: its current world
            // position minus one tick of world velocity.
            double[] c = closestPoints(segStart, end, sp.subtract(sv), sp);
            double d = c[0];
            String why = rejectReason(level, self, shell);
            if (why != null) {
                if (d < reject) { reject = d; rejectShell = shell; rejectWhy = why; rejectPoint = new Vec3(c[1], c[2], c[3]); }
                continue;
            }
            if (d < best) { best = d; bestShell = shell; bestPoint = new Vec3(c[1], c[2], c[3]); }
        }
        if (bestShell == null) {
            if (rejectShell == null) return null;
            // The gate is the fuze radius clamped to the range 1 to RADIUS. A rejected interceptor
            // farther than that returns null, so callers report skips only for near passes.
            double gate = Math.min(RADIUS, Math.max(1.0, fuzeRadius(rejectShell)));
            if (reject > gate) return null;
            return new Sweep(rejectShell, reject, rejectPoint == null ? end : rejectPoint, gate,
                    isMissile(rejectShell), rejectWhy);
        }
        // Only accepted interceptors update the nearest distance shown in the scan log.
        windowNearest = Math.min(windowNearest, best);
        // Example: a read radius of 12 is capped to 8, one of 0.5 is raised to 1, and the default
        // 5 stays 5.
        double trigger = Math.min(RADIUS, Math.max(1.0, fuzeRadius(bestShell)));
        return new Sweep(bestShell, best, bestPoint, trigger, isMissile(bestShell), null);
    }

    /**
     * Returns the first matching reason: identity or equal UUID ("self"); the same Projectile
     * owner; the same launch block or launch sub-level for two beam-riding missiles; the same
     * IffOwnership sub-level ("same-owner"); or an age guard on either entity. A null self returns
     * null before any check, including the guard-age check. Each check that throws falls through
     * to the next.
     */
    private static String rejectReason(ServerLevel level, Entity self, Entity shell) {
        if (shell == null) return null;
        if (self == null) return null;
        if (shell == self) return "self";
        try {
            UUID a = shell.getUUID(); UUID b = self.getUUID();
            if (a != null && a.equals(b)) return "self";
        } catch (Throwable ignored) {}
        try {
            Entity or = self instanceof net.minecraft.world.entity.projectile.Projectile p ? p.getOwner() : null;
            Entity os = shell instanceof net.minecraft.world.entity.projectile.Projectile q ? q.getOwner() : null;
            // Owners match either by reference or by equal UUID.
            if (or != null && os != null && (or == os || (or.getUUID() != null && or.getUUID().equals(os.getUUID())))) return "same-owner";
        } catch (Throwable ignored) {}
        try {
            if (self instanceof BeamRidingMissileEntity bself && shell instanceof BeamRidingMissileEntity bshell) {
                net.minecraft.core.BlockPos ls = bself.firecontrolcompat$launchSource();
                net.minecraft.core.BlockPos lt = bshell.firecontrolcompat$launchSource();
                if (ls != null && ls.equals(lt)) return "same-owner";
                UUID ss = bself.firecontrolcompat$launchSubLevel();
                UUID st = bshell.firecontrolcompat$launchSubLevel();
                if (ss != null && ss.equals(st)) return "same-owner";
            }
        } catch (Throwable ignored) {}
        try {
            if (level != null) {
                UUID so = IffOwnership.subLevelOf(level, self);
                if (so != null && so.equals(IffOwnership.subLevelOf(level, shell))) return "same-owner";
            }
        } catch (Throwable ignored) {}
        if (InFlightRounds.guarded(self) || InFlightRounds.guarded(shell)) return "guard-age";
        return null;
    }

    /**
     * Logs a skipped interception only the first time InFlightRounds.logOnce accepts this entity
     * and reason; logging failures are swallowed.
     */
    private static void reportSkip(Entity shell, String why, String to, Object dist) {
        try {
            if (shell == null || why == null) return;
            if (!InFlightRounds.logOnce(shell, why)) return;
            FireControlCompat.LOGGER.info(PREFIX + "math-intercept skip: missile={} reason={} by={} dist={} age={}",
                    shell.getUUID(), why, to, dist, InFlightRounds.ageTicks(shell));
        } catch (Throwable ignored) {}
    }

    /**
     * Collects candidate interceptors from the root level and then from each sub-level whose
     * bounds may overlap the box. The UUID set keeps the first copy when the same entity shows up
     * in more than one query. The same world-space box is passed unchanged to every sub-level
     * query.
     */
    private static List<Entity> interceptors(ServerLevel level, AABB band) {
        List<Entity> out = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        try {
            for (Entity e : level.getEntities((Entity) null, band, MathIntercept::isCandidate)) {
                if (e != null && seen.add(e.getUUID())) out.add(e);
            }
            costWindowQueries += 1;
        } catch (Throwable ignored) {}
        for (Plot p : plots(level)) {
            // Sub-levels that cannot overlap the box are counted as skipped in the cost log and
            // are not queried.
            if (!mayHit(p, band)) { costWindowSkipped += 1; continue; }
            try {
                for (Entity e : p.level().getEntitiesOfClass(Entity.class, band, MathIntercept::isCandidate)) {
                    if (e != null && seen.add(e.getUUID())) out.add(e);
                }
                costWindowQueries += 1;
            } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * A sub-level paired with its world bounds; null bounds mean the extent is unknown.
     */
    private record Plot(ServerLevel level, AABB bounds) {}

    /**
     * Null bounds return true, so a sub-level of unknown extent is always queried rather than
     * missed.
     */
    private static boolean mayHit(Plot plot, AABB band) {
        if (plot == null || band == null) return false;
        AABB b = plot.bounds();
        if (b == null) return true;
        return b.intersects(band);
    }

    /**
     * An interceptor must look like a shell and must not already be steered by the native guidance
     * map; any exception excludes the entity.
     */
    private static boolean isCandidate(Entity e) {
        try {
            return isShell(e) && !nativeOwned(e);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Beam-riding missiles always count as missiles. For other entities the answer is cached per
     * EntityType, after matching the registry path and then the class name. Because of the cache,
     * the first entity seen of a type decides the result for every later entity of that type.
     */
    private static boolean isMissile(Entity e) {
        if (e == null) return false;
        if (e instanceof com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity) return true;
        EntityType<?> type = null;
        try { type = e.getType(); } catch (Throwable ignored) {}
        if (type != null) {
            Boolean hit = MISSILE_TYPES.get(type);
            if (hit != null) return hit;
        }
        boolean match = false;
        try {
            ResourceLocation id = type == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(type);
            match = id != null && missileName(id.getPath());
        } catch (Throwable ignored) {}
        if (!match) {
            match = missileName(e.getClass().getName());
        }
        if (type != null) MISSILE_TYPES.put(type, match);
        return match;
    }

    /**
     * Case-insensitive substring test. Example: "RocketMissileEntity" lowercases to
     * "rocketmissileentity", which contains "missile", so it matches.
     */
    private static boolean missileName(String name) {
        if (name == null || name.isEmpty()) return false;
        String s = name.toLowerCase(java.util.Locale.ROOT);
        return s.contains("missile") || s.contains("tanshe");
    }

    /**
     * Prefers the namespaced registry id, then the type's toString, then "?" if both throw.
     */
    private static String registryName(Entity e) {
        try {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
            if (id != null) return id.toString();
        } catch (Throwable ignored) {}
        try { return e.getType().toString(); } catch (Throwable t) { return "?"; }
    }

    /**
     * Uses the world position from MianbaoMissileCompat when it is finite and falls back to the
     * entity's own position.
     */
    private static Vec3 worldPosition(Entity e) {
        if (e == null) return null;
        try {
            Vec3 p = MianbaoMissileCompat.getWorldPosition(e);
            if (finite(p)) return p;
        } catch (Throwable ignored) {}
        return e.position();
    }

    /**
     * Same preference as worldPosition. A non-finite fallback becomes zero, which turns the
     * interceptor's swept segment into a single point.
     */
    private static Vec3 worldVelocity(Entity e) {
        if (e == null) return Vec3.ZERO;
        try {
            Vec3 v = MianbaoMissileCompat.getWorldVelocity(e);
            if (finite(v)) return v;
        } catch (Throwable ignored) {}
        Vec3 v = e.getDeltaMovement();
        return finite(v) ? v : Vec3.ZERO;
    }

    public static ServerLevel rootOf(ServerLevel level) { return rootLevel(level); }

    /**
     * Returns the level reported by the SubLevelContainer when it is a ServerLevel, otherwise the
     * level passed in, including when the lookup throws.
     */
    private static ServerLevel rootLevel(ServerLevel level) {
        if (level == null) return null;
        try {
            SubLevelContainer c = SubLevelContainer.getContainer(level);
            Object root = c == null ? null : c.getLevel();
            return root instanceof ServerLevel sl ? sl : level;
        } catch (Throwable t) {
            return level;
        }
    }

    /**
     * Used for the "subs" and "plots" counts in the log lines.
     */
    private static List<ServerLevel> subLevels(ServerLevel level) {
        List<Plot> plots = plots(level);
        if (plots.isEmpty()) return List.of();
        List<ServerLevel> out = new ArrayList<>(plots.size());
        for (Plot p : plots) out.add(p.level());
        return out;
    }

    /**
     * Cache key (root level and game tick) and value for plots().
     */
    private static ServerLevel plotsRoot;
    private static long plotsTick;
    private static List<Plot> plots = List.of();

    // Cached once per game tick for the given root level.
    private static List<Plot> plots(ServerLevel level) {
        // The cache matches on level identity and game time, so calling with two different levels
        // in one tick rebuilds the list each time.
        if (level == null) return List.of();
        long now = now(level);
        if (plotsKnown && plotsRoot == level && plotsTick == now) return plots;
        List<Plot> out = new ArrayList<>();
        try {
            SubLevelContainer c = SubLevelContainer.getContainer(level);
            Iterable<? extends SubLevel> subs = c == null ? List.of() : c.getAllSubLevels();
            for (SubLevel sub : subs) {
                if (sub == null || sub.isRemoved()) continue;
                ServerLevel sl = sub.getLevel() instanceof ServerLevel s ? s : null;
                // The root level itself is excluded so it is not queried twice in interceptors().
                if (sl == null || sl == level) continue;
                out.add(new Plot(sl, boundsOf(sub)));
            }
        } catch (Throwable ignored) {
        }
        // If iteration throws part-way, the sub-levels gathered so far are cached for the rest of
        // this tick.
        plots = List.copyOf(out);
        plotsRoot = level;
        plotsTick = now;
        plotsKnown = true;
        return plots;
    }

    /**
     * Needed because the cache fields start empty; without it, a first call at tick 0 with a
     * matching level would return the empty initial list.
     */
    private static boolean plotsKnown;

    /**
     * Returns null when the bounds are missing or any coordinate is non-finite, which makes mayHit
     * treat that sub-level as always overlapping.
     */
    private static AABB boundsOf(SubLevel sub) {
        try {
            AABB b = StabilizerControllerBlockEntity.subLevelWorldBounds(sub);
            if (b == null || !Double.isFinite(b.minX) || !Double.isFinite(b.maxX)
                    || !Double.isFinite(b.minY) || !Double.isFinite(b.maxY)
                    || !Double.isFinite(b.minZ) || !Double.isFinite(b.maxZ)) return null;
            return b;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns 0 if the game time cannot be read.
     */
    private static long now(ServerLevel level) {
        try { return level.getGameTime(); } catch (Throwable t) { return 0L; }
    }

    /**
     * Sends five particle batches and two sounds at the point lifted by EFFECT_LIFT. Returns the
     * sum of count × players reached for each batch. Example: with two players reached,
     * 3·2+4·2+2·2+24·2+6·2 = 78. Returns -1 for null input, or on failure when nothing was sent.
     * The nearest-player distance is computed only for the log line.
     */
    private static int spawnInterceptEffect(ServerLevel level, Vec3 point) {
        if (level == null || point == null) return -1;
        Vec3 at = point.add(0.0, EFFECT_LIFT, 0.0);
        int sent = 0; int viewers = 0; double nearest = Double.MAX_VALUE;
        for (ServerPlayer p : level.players()) {
            if (p == null) continue;
            viewers++;
            nearest = Math.min(nearest, Math.sqrt(p.position().distanceToSqr(at)));
        }
        try {
            sent += broadcastParticles(level, ParticleTypes.EXPLOSION_EMITTER, at, 3, 0.5, 0.5, 0.5, 0.0);
            sent += broadcastParticles(level, ParticleTypes.EXPLOSION, at, 4, 0.3, 0.3, 0.3, 0.0);
            sent += broadcastParticles(level, ParticleTypes.FLASH, at, 2, 0.0, 0.0, 0.0, 0.0);
            sent += broadcastParticles(level, ParticleTypes.LARGE_SMOKE, at, 24, 1.2, 1.2, 1.2, 0.03);
            sent += broadcastParticles(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, at, 6, 0.7, 0.7, 0.7, 0.0);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 8.0F, 0.85F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.HOSTILE, 6.0F, 1.25F);
            FireControlCompat.LOGGER.info(PREFIX + "intercept vfx: particles={} ok={} pos={} players={} nearest={}",
                    sent, sent > 0, at, viewers,
                    nearest == Double.MAX_VALUE ? "none" : String.format(java.util.Locale.ROOT, "%.1f", nearest));
            return sent;
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info(PREFIX + "intercept vfx: particles={} ok=false pos={} players={} err={}",
                    sent, at, viewers, t.toString());
            return sent > 0 ? sent : -1;
        }
    }

    /**
     * Growth applied to the search box around a target's segment, and the upper limit for every
     * trigger and gate radius.
     */
    public static final double RADIUS = 8.0;

    /**
     * Fuze radius used when none can be read from a non-missile interceptor.
     */
    public static final double DEFAULT_FUZE_RADIUS = 5.0;

    public static final double DEFAULT_MISSILE_FUZE_RADIUS = 6.0;

    /**
     * Plays the intercept effect in three stages: an immediate explosion, cook-off explosions (or
     * a single flak burst), and broadcast particles with sound. Returns the particle count
     * reported by spawnInterceptEffect.
     */
    private static int interceptBurst(ServerLevel level, Vec3 point) {
        if (level == null || point == null) return -1;
        boolean immediate = immediateBurst(level, point);
        int scheduled = 0; String style = "none";
        try {
            scheduled = cookOffBurst(level, point);
            if (scheduled > 0) style = "cookoff";
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info(PREFIX + "intercept-vfx: style=cookoff ok=false pos={} err={}", point, t.toString());
        }
        int sent = spawnInterceptEffect(level, point);
        int viewers = 0;
        try { viewers = level.players().size(); } catch (Throwable ignored) {}
        FireControlCompat.LOGGER.info(PREFIX + "intercept-burst: immediate={} queued={} style={} players={} particles={} pos={}",
                immediate, scheduled, style, viewers, sent, point);
        FireControlCompat.LOGGER.info(PREFIX + "intercept-vfx: style={} particles={} sound={} pos={}",
                style, sent, "minecraft:entity.generic.explode+firework_rocket_large_blast", point);
        return sent;
    }

    /**
     * Fires both a vanilla explosion (no fire, ExplosionInteraction.NONE) and a Create Big Cannons
     * flak explosion that keeps blocks. Returns true if either call did not throw.
     */
    private static boolean immediateBurst(ServerLevel level, Vec3 point) {
        boolean exploded = false;
        try {
            level.explode(null, point.x, point.y, point.z, IMMEDIATE_STRENGTH,
                    false, Level.ExplosionInteraction.NONE);
            exploded = true;
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info(PREFIX + "intercept-burst: vanilla explode refused at {}: {}", point, t.toString());
        }
        try {
            CreateBigCannons.handleCustomExplosion(level,
                    new FlakExplosion(level, null,
                            level.damageSources().explosion(null, null),
                            point.x, point.y, point.z, IMMEDIATE_STRENGTH, IMMEDIATE_STRENGTH,
                            Explosion.BlockInteraction.KEEP));
            exploded = true;
        } catch (Throwable ignored) {}
        return exploded;
    }

    /**
     * Loads CookOffHandler by reflection, since it is optional at runtime, and schedules
     * COOK_OFF_COUNT explosions, returning that count. If the class or method is missing or the
     * call throws, one flak explosion is used instead and 1 is returned. 0 is returned if that
     * fails too.
     */
    private static int cookOffBurst(ServerLevel level, Vec3 point) {
        try {
            Class<?> handler = Class.forName("com.cytalix.cbcmsmwcompat.ammorack.CookOffHandler");
            handler.getMethod("scheduleCookOffExplosions",
                    ServerLevel.class, Vec3.class, double.class, boolean.class, boolean.class, int.class)
                    .invoke(null, level, point, 1.0D, true, true, COOK_OFF_COUNT);
            return COOK_OFF_COUNT;
        } catch (Throwable ignored) {
            try {
                CreateBigCannons.handleCustomExplosion(level,
                        new FlakExplosion(level, null,
                                level.damageSources().explosion(null, null),
                                point.x, point.y, point.z, IMMEDIATE_STRENGTH, IMMEDIATE_STRENGTH,
                                Explosion.BlockInteraction.KEEP));
                return 1;
            } catch (Throwable t) {
                FireControlCompat.LOGGER.info(PREFIX + "intercept-vfx: cookoff burst unavailable at {}: {}", point, t.toString());
                return 0;
            }
        }
    }

    /**
     * For each player, tries ServerLevel.sendParticles within 512 blocks. When that is out of
     * range, returns false or throws, the raw particle packet is sent straight to the player's
     * connection instead, so players farther than 512 blocks still receive it. Returns count ×
     * players reached. Example: 24 particles reaching 3 players gives 72.
     */
    private static int broadcastParticles(ServerLevel level, ParticleOptions particle, Vec3 pos,
                                          int count, double dx, double dy, double dz, double speed) {
        int reached = 0;
        ClientboundLevelParticlesPacket packet = null;
        for (ServerPlayer viewer : level.players()) {
            if (viewer == null) continue;
            boolean ok = false;
            try {
                if (viewer.blockPosition().closerToCenterThan(pos, 512.0)) {
                    ok = level.sendParticles(viewer, particle, true,
                            pos.x, pos.y, pos.z, count, dx, dy, dz, speed);
                }
            } catch (Throwable ignored) {
                ok = false;
            }
            if (!ok) {
                try {
                    // The packet is built once, on first need, and reused for every later player.
                    if (packet == null) {
                        packet = new ClientboundLevelParticlesPacket(particle, true,
                                pos.x, pos.y, pos.z, (float) dx, (float) dy, (float) dz, (float) speed, count);
                    }
                    viewer.connection.send(packet);
                    ok = true;
                } catch (Throwable ignored) {
                    ok = false;
                }
            }
            if (ok) reached++;
        }
        return reached > 0 ? count * reached : 0;
    }

    /**
     * Per-EntityType cache for isMissile. It is a plain HashMap that is never cleared.
     */
    private static final java.util.Map<EntityType<?>, Boolean> MISSILE_TYPES = new java.util.HashMap<>();

    /**
     * A radius read from the interceptor wins; otherwise missiles get 6 and everything else gets
     * 5, before sweep clamps the value to the range 1 to 8.
     */
    private static double fuzeRadius(Entity shell) {
        double r = readRadius(shell);
        if (r > 0) return r;
        return isMissile(shell) ? DEFAULT_MISSILE_FUZE_RADIUS : DEFAULT_FUZE_RADIUS;
    }

    /**
     * Looks for a positive, finite radius in this order: the two persistent-NBT keys, then,
     * walking up the class hierarchy, a no-argument method or a field named proximityRadius,
     * fuzeRadius, fuseRadius or getProximityRadius that returns a double or float. Returns 0 when
     * nothing usable is found.
     */
    private static double readRadius(Entity shell) {
        if (shell == null) return 0.0;
        try {
            net.minecraft.nbt.CompoundTag tag = shell.getPersistentData();
            for (String k : new String[]{"CreateFireControlOrdinaryAaFuse", "CreateFireControlDisplayFuse"}) {
                if (tag.contains(k)) {
                    double v = tag.getDouble(k);
                    if (Double.isFinite(v) && v > 0) return v;
                }
            }
        } catch (Throwable ignored) {}
        Class<?> c = shell.getClass();
        while (c != null && c != Object.class) {
            for (String name : new String[]{"proximityRadius", "fuzeRadius", "fuseRadius", "getProximityRadius"}) {
                try {
                    java.lang.reflect.Method m = c.getDeclaredMethod(name);
                    if (m.getReturnType() == double.class || m.getReturnType() == float.class) {
                        m.setAccessible(true);
                        double v = ((Number) m.invoke(shell)).doubleValue();
                        if (Double.isFinite(v) && v > 0) return v;
                    }
                } catch (Throwable ignored) {}
                try {
                    java.lang.reflect.Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    if (f.getType() == double.class || f.getType() == float.class) {
                        // Field.getDouble widens a float field, so both field types are read the
                        // same way.
                        double v = f.getDouble(shell);
                        if (Double.isFinite(v) && v > 0) return v;
                    }
                } catch (Throwable ignored) {}
            }
            c = c.getSuperclass();
        }
        return 0.0;
    }

    /**
     * Stored as the Boom strength on the missile-warhead path, where no strength is passed to the
     * detonation call.
     */
    private static final float PACK_STRENGTH = -1.0F;

    private static final float FALLBACK_STRENGTH = 2.5F;

    /**
     * Outcome of fireShell: the label used in log lines, the strength recorded, and whether the
     * chosen path counts as the shell's own detonation.
     */
    private static record Boom(String method, float strength, boolean ownVfx) {}

    /**
     * Returns the method label on success, or null (after logging) if the warhead detonation
     * throws.
     */
    private static String packDetonate(Entity shell, Vec3 point) {
        try {
            MianbaoMissileDetonation.detonate(shell, point);
            return "MianbaoMissileDetonation#detonate";
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info(PREFIX + "intercept boom: missile-warhead refused pos={} err={}", point, t.toString());
            return null;
        }
    }

    /**
     * Detonates the interceptor with the first strategy that succeeds: its own reflected method,
     * then the missile warhead (missiles only), then a CBC flak burst, then a look-only vanilla
     * explosion. The fuze mark is set before any attempt, so a shell fuzes at most once even if
     * every attempt throws. The shell is discarded after each path.
     */
    private static Boom fireShell(ServerLevel level, Entity shell, Vec3 point) {
        if (shell == null || point == null) return new Boom("none", 0.0F, false);
        if (fuzeSpent(shell)) {
            FireControlCompat.LOGGER.info(PREFIX + "fuze-sim: shell={} point={} method=already-spent ok=true",
                    shell.getType().toString(), point);
            return new Boom("already-spent", 0.0F, true);
        }
        markFuze(shell);
        String own = detonateOwn(shell, point);
        if (own != null) {
            FireControlCompat.LOGGER.info(PREFIX + "intercept boom: method={} strength=own pos={}", own, point);
            FireControlCompat.LOGGER.info(PREFIX + "fuze-sim: level=own method={} ok=true shell={} pos={}", own, registryName(shell), point);
            try { if (!shell.isRemoved()) shell.discard(); } catch (Throwable ignored) {}
            return new Boom(own, 0.0F, true);
        }
        // The own-detonation attempt does not need the level, so the null check only comes before
        // the strategies that do.
        if (level == null) return new Boom("none", 0.0F, false);
        if (isMissile(shell)) {
            String pack = packDetonate(shell, point);
            if (pack != null) {
                FireControlCompat.LOGGER.info(PREFIX + "intercept boom: method={} pos={}", pack, point);
                FireControlCompat.LOGGER.info(PREFIX + "fuze-sim: level=missile-warhead method={} ok=true shell={} pos={}", pack, registryName(shell), point);
                try { if (!shell.isRemoved()) shell.discard(); } catch (Throwable ignored) {}
                return new Boom(pack, PACK_STRENGTH, true);
            }
        }
        String cbc = cbcBurst(level, shell, point);
        if (cbc != null) {
            FireControlCompat.LOGGER.info(PREFIX + "intercept boom: method={} strength={} pos={}", cbc, FALLBACK_STRENGTH, point);
            FireControlCompat.LOGGER.info(PREFIX + "fuze-sim: level=cbcfactory method={} ok=true strength={} pos={}", cbc, FALLBACK_STRENGTH, point);
            try { shell.discard(); } catch (Throwable ignored) {}
            return new Boom(cbc, FALLBACK_STRENGTH, true);
        }
        // Uses BLAST_LOOK_ONLY, so this last fallback breaks no blocks and damages no entities;
        // the shell is discarded even if the explosion call throws.
        try {
            level.explode(shell, Explosion.getDefaultDamageSource(level, shell),
                    BLAST_LOOK_ONLY, point.x, point.y, point.z,
                    FALLBACK_STRENGTH, false, Level.ExplosionInteraction.NONE);
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info(PREFIX + "intercept boom: method=fallback strength={} pos={} failed={}", FALLBACK_STRENGTH, point, t.toString());
        }
        try { shell.discard(); } catch (Throwable ignored) {}
        FireControlCompat.LOGGER.info(PREFIX + "intercept boom: method=fallback strength={} pos={}", FALLBACK_STRENGTH, point);
        FireControlCompat.LOGGER.info(PREFIX + "fuze-sim: level=fallback method=vanilla-explode ok=true strength={} pos={}", FALLBACK_STRENGTH, point);
        return new Boom("fallback", FALLBACK_STRENGTH, false);
    }

    /**
     * Passed to the cook-off scheduler and returned as the scheduled count.
     */
    private static final int COOK_OFF_COUNT = 3;

    /**
     * Persistent-data flag that marks an interceptor whose simulated fuze has already fired.
     */
    private static final String FUZE_SIM_KEY = "firecontrolcompat:fuze_sim";

    /**
     * Returns false when the key is absent (getBoolean's default) or when reading throws.
     */
    private static boolean fuzeSpent(Entity shell) {
        try { return shell.getPersistentData().getBoolean(FUZE_SIM_KEY); }
        catch (Throwable t) { return false; }
    }

    private static void markFuze(Entity shell) {
        try { shell.getPersistentData().putBoolean(FUZE_SIM_KEY, true); }
        catch (Throwable ignored) {}
    }

    // Visual-only explosion: breaks no blocks and damages no entities.
    private static final ExplosionDamageCalculator BLAST_LOOK_ONLY = new ExplosionDamageCalculator() {
        @Override
        public boolean shouldBlockExplode(Explosion explosion, BlockGetter level,
                                          net.minecraft.core.BlockPos pos, BlockState state, float power) {
            return false;
        }
        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            return false;
        }
    };

    /**
     * Fires a CBC flak explosion with the shell as both source entity and attacker, at
     * FALLBACK_STRENGTH, keeping blocks. Returns a label, or null after logging a failure.
     */
    private static String cbcBurst(ServerLevel level, Entity shell, Vec3 point) {
        try {
            DamageSource source = level.damageSources().explosion(shell, shell);
            CreateBigCannons.handleCustomExplosion(level,
                    new FlakExplosion(level, shell, source, point.x, point.y, point.z,
                            FALLBACK_STRENGTH, 0.0F, Explosion.BlockInteraction.KEEP));
            return "CBC#FlakExplosion";
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info(PREFIX + "intercept boom: cbc-factory failed pos={} err={}", point, t.toString());
            return null;
        }
    }

    /**
     * Tries three method shapes by reflection, using the names in the list. First, declared
     * one-argument methods whose parameter can take a Vec3; then declared (Vec3, String) methods,
     * called with "intercept"; then public no-argument methods. The first two walk from the
     * shell's class up to Object. The first call that does not throw wins and its label is
     * returned; otherwise the result is null.
     */
    private static String detonateOwn(Entity shell, Vec3 point) {
        java.util.List<String> names = java.util.List.of("detonate", "detonateProjectile", "explode", "onHit");
        for (Class<?> c = shell.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : declaredSafe(c)) {
                if (!names.contains(m.getName())) continue;
                Class<?>[] p = m.getParameterTypes();
                // isAssignableFrom also accepts a parameter declared as a supertype of Vec3, such
                // as Object; a parameter of an unrelated type is passed over.
                if (p.length != 1 || !p[0].isAssignableFrom(Vec3.class)) continue;
                try {
                    m.setAccessible(true);
                    m.invoke(shell, point);
                    return c.getSimpleName() + "#" + m.getName() + "(" + p[0].getSimpleName() + ")";
                } catch (Throwable ignored) {}
            }
        }
        for (Class<?> c = shell.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : declaredSafe(c)) {
                if (!names.contains(m.getName())) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length != 2 || !p[0].isAssignableFrom(Vec3.class) || p[1] != String.class) continue;
                try {
                    m.setAccessible(true);
                    m.invoke(shell, point, "intercept");
                    return c.getSimpleName() + "#" + m.getName() + "(" + p[0].getSimpleName() + ",String)";
                } catch (Throwable ignored) {}
            }
        }
        for (String n : names) {
            try {
                var m = shell.getClass().getMethod(n);
                m.setAccessible(true);
                m.invoke(shell);
                return shell.getClass().getSimpleName() + "#" + n + "()";
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Returns an empty array if the class's methods cannot be listed, so the search simply moves
     * on to the superclass.
     */
    private static java.lang.reflect.Method[] declaredSafe(Class<?> c) {
        try { return c.getDeclaredMethods(); } catch (Throwable t) { return new java.lang.reflect.Method[0]; }
    }

    // Closest approach of segments a-b and c-d; returns {distance, x, y, z} of the point on a-b.
    private static double[] closestPoints(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
        // s is the position along a-b and t the position along c-d, both limited to 0..1. Example:
        // a=(0,0,0), b=(10,0,0), c=(5,3,0), d=(5,-3,0) gives uu=100, vv=36, uv=0, vw=18, uw=-50,
        // det=3600, so s=1800/3600=0.5 and t=18/36=0.5. Both points are then (5,0,0) and the
        // distance is 0.
        Vec3 u = b.subtract(a);
        Vec3 v = d.subtract(c);
        Vec3 w = a.subtract(c);
        double uu = u.dot(u), vv = v.dot(v), uv = u.dot(v);
        double vw = v.dot(w);
        double det = uu * vv - uv * uv;
        double s, t;
        // Both segments are single points, so the result is their plain distance.
        if (uu <= 1e-12 && vv <= 1e-12) {
            return new double[]{a.distanceTo(c), a.x, a.y, a.z};
        }
        // When a-b is a point, that point is projected onto c-d.
        if (uu <= 1e-12) {
            s = 0.0; t = clamp01(vw / vv);
        } else {
            double uw = u.dot(w);
            // When c-d is a point, that point is projected onto a-b.
            if (vv <= 1e-12) { t = 0.0; s = clamp01(-uw / uu); }
            else {
                // A near-zero det means the segments are parallel; s is fixed at 0 and t is then
                // found for that end.
                s = det > 1e-12 ? clamp01((uv * vw - uw * vv) / det) : 0.0;
                t = (uv * s + vw) / vv;
                // If t falls outside c-d, it is clamped to the nearer end (c or d), and s is
                // recomputed as the projection of that end onto a-b.
                if (t < 0.0) { t = 0.0; s = clamp01(-uw / uu); }
                else if (t > 1.0) { t = 1.0; s = clamp01((uv - uw) / uu); }
            }
        }
        Vec3 p = a.add(u.scale(s));
        Vec3 q = c.add(v.scale(t));
        return new double[]{p.distanceTo(q), p.x, p.y, p.z};
    }

    private static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * Vertical offset added to the intercept point before particles and sounds are placed.
     */
    private static final double EFFECT_LIFT = 0.2;

    private static final float IMMEDIATE_STRENGTH = 2.5F;

    /**
     * Returns false for null as well as for any NaN or infinite component.
     */
    private static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    /**
     * Calls MissileManager.detonate(ServerLevel, UUID, Vec3) reflectively with a null receiver.
     * Returns true only when the call returns Boolean.TRUE; a missing method, a thrown exception
     * or any other result gives false.
     */
    private static boolean detonate(MissileManager mm, ServerLevel level, VirtualMissile missile, Vec3 point) {
        try {
            Method m = detonateMethod();
            if (m == null) return false;
            Object ok = m.invoke(null, level, missile.id(), point);
            return ok instanceof Boolean b && b;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Cached detonate handle; looked is set before the lookup, so a failed lookup is never
     * retried.
     */
    private static Method detonate;
    private static boolean looked;

    /**
     * Game time of the last "near" log line, shared by all missiles.
     */
    private static long lastScanLog;
    private static final long SCAN_WINDOW_TICKS = 40L;
    /**
     * Scan-window counters. Missiles and rounds hold the maximum seen per call, shells is a
     * running sum, and nearest is the minimum accepted distance.
     */
    private static int windowMissiles;
    private static int windowRounds;
    private static int windowShells;
    private static double windowNearest = Double.MAX_VALUE;
    private static long windowAt;

    /**
     * Logs a near miss at most once every 20 game ticks across all targets. A zero lastScanLog
     * lets the first call through at once.
     */
    private static void scanLog(ServerLevel level, String missile, Entity nearest, double dist, double radius) {
        try {
            long now = level.getGameTime();
            if (lastScanLog != 0 && now - lastScanLog < 20) return;
            lastScanLog = now;
            FireControlCompat.LOGGER.info(PREFIX + "math-intercept near: missile={} nearest={} dist={}"
                            + " radius={}", missile, registryName(nearest),
                    String.format(java.util.Locale.ROOT, "%.2f", dist),
                    String.format(java.util.Locale.ROOT, "%.2f", radius));
        } catch (Throwable ignored) {}
    }

    /**
     * Sentinel meaning the native guidance field is unavailable, as opposed to null, which means
     * it has not been looked up yet.
     */
    private static final Object NO_FIELD = new Object();
    private static Object nativeGuidedField;

    // Entities already steered by the turret mod's own auto-defense guidance are left to it.
    private static boolean nativeOwned(Entity e) {
        // Membership is checked with the entity itself as the map key. If reading the map throws,
        // the lookup is disabled for good and the entity is treated as not natively owned.
        if (e == null) return false;
        try {
            Map<?, ?> guided = nativeGuided();
            return guided != null && guided.containsKey(e);
        } catch (Throwable t) {
            nativeGuidedField = NO_FIELD;
            return false;
        }
    }

    /**
     * Resolves the static "guided" field of AutoDefenseMissileGuidance once and reads it on each
     * call. Any failure, at lookup or at read time, switches to NO_FIELD, so later calls return
     * null at once.
     */
    private static Map<?, ?> nativeGuided() {
        Object field = nativeGuidedField;
        if (field == null) {
            try {
                Class<?> c = Class.forName("com.hooya.stabilizedturret.content.display.AutoDefenseMissileGuidance");
                java.lang.reflect.Field f = c.getDeclaredField("guided");
                f.setAccessible(true);
                field = f;
            } catch (Throwable t) {
                field = NO_FIELD;
            }
            nativeGuidedField = field;
        }
        if (field == NO_FIELD) return null;
        try {
            Object v = ((java.lang.reflect.Field) field).get(null);
            return v instanceof Map<?, ?> m ? m : null;
        } catch (Throwable t) {
            nativeGuidedField = NO_FIELD;
            return null;
        }
    }

    /**
     * Rejects removed or dead entities and mirrored missiles, so a mirrored missile target is
     * never also treated as its own interceptor. After that it accepts projectiles, beam-riding
     * missiles, classes in the Create Big Cannons or firecontrolcompat packages, and anything
     * isMissile accepts.
     */
    private static boolean isShell(Entity e) {
        if (e == null || e.isRemoved() || !e.isAlive()) return false;
        if (MathMissileMirror.contains(e)) return false;
        if (e instanceof net.minecraft.world.entity.projectile.Projectile) return true;
        if (e instanceof com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity) return true;
        String c = e.getClass().getName();
        if (c.startsWith("rbasamoyai.createbigcannons") || c.startsWith("com.cytalix.firecontrolcompat")) return true;
        return isMissile(e);
    }

    /**
     * Looks up the private static detonate method only once; a failure leaves the handle null for
     * good.
     */
    private static Method detonateMethod() {
        if (!looked) {
            looked = true;
            try {
                Method m = MissileManager.class.getDeclaredMethod(
                        "detonate", ServerLevel.class, UUID.class, Vec3.class);
                m.setAccessible(true);
                detonate = m;
            } catch (Throwable t) {
                detonate = null;
            }
        }
        return detonate;
    }

    static {
        // Closes the static-initialization bracket opened at the top of the class.
        StartupProbe.staticEnd("MathIntercept");
    }
}
