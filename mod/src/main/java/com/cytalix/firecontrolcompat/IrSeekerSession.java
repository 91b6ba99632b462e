/*
 * Runs per-rack infrared seeker searches on the server. A launch press opens a session keyed by
 * dimension and rack position. The server tick then scans each live session every ten ticks across
 * entities, Sable sub-levels and Shaolib missiles, and a later press hands back the lock and
 * closes the session. Each scan ranks contacts by their cosine to a search axis and feeds the best
 * one into a dwell-then-lock state machine, which keeps a held lock through short gaps. Session
 * geometry is rebuilt at most once per game tick from the rack-local muzzle and a radar contact
 * read from a linked stabilizer controller.
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.entity.InfraredMissileEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side IR-seeker search/lock session for one fire-control rack.
 *
 * <p>A launch press starts a search; the seeker scans its cone at a fixed interval and promotes a
 * contact to a lock only after it has been seen for a dwell period. A held lock survives short
 * losses as long as it stays inside a wider off-axis cone. A radar contact published by a linked
 * stabilizer controller steers the search axis toward it.</p>
 */
@EventBusSubscriber(modid = "firecontrolcompat")
public final class IrSeekerSession {
    /** Lifetime of a search session after pressing launch. */
    public static final int SEARCH_TICKS = 300;
    /** Continuous acquisition time before a candidate becomes a lock. */
    public static final int LOCK_DWELL_TICKS = 40;
    /** How long a held lock is kept while the contact is not seen. */
    public static final int LOCK_GRACE_TICKS = 40;
    /** Default seeker search range (blocks). */
    public static final double SEARCH_RANGE = 1500.0D;
    /** Shorter range while infrared image lock is active. */
    public static final double IMAGE_SEARCH_RANGE = 1000.0D;
    /** Search cone half-angle (degrees). */
    public static final double SEARCH_HALF_ANGLE_DEGREES = 10.0D;
    /**
     * Cosine of the narrow cone, about 0.985 for 10 degrees; a new contact passes only if its
     * direction's cosine to the search axis is at least this.
     */
    public static final double SEARCH_HALF_COS = Math.cos(Math.toRadians(SEARCH_HALF_ANGLE_DEGREES));
    /** Off-boresight limit for keeping a held lock and for steering toward a cued contact. */
    public static final double OFF_AXIS_HALF_ANGLE_DEGREES = 30.0D;
    /**
     * About 0.866 for 30 degrees. It is used for keeping a held lock, for accepting a cued
     * contact, and as the limit beyond which the search axis is only slewed toward a cue rather
     * than pointed at it.
     */
    public static final double OFF_AXIS_HALF_COS = Math.cos(Math.toRadians(OFF_AXIS_HALF_ANGLE_DEGREES));

    /** Distance ahead of the muzzle for the FOV anchor when the cued contact itself is not used. */
    private static final double FRAME_ANCHOR_DISTANCE = 50.0D;
    /** Ticks between world scans of a session. */
    private static final int SCAN_INTERVAL = 10;

    /**
     * Live sessions keyed by key(); a concurrent map so the tick loop can remove entries while
     * iterating and presses can read and replace entries at any time.
     */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * One-shot lock hand-overs keyed the same way as sessions; takeHandOver removes an entry, and
     * the tick purges expired ones.
     */
    private static final Map<String, Pending> HANDOVERS = new ConcurrentHashMap<>();

    /**
     * Static-only holder; never instantiated.
     */
    private IrSeekerSession() {
    }

    /** Locked seeker target: one of entity, Sub-Level or Shaolib id, with its last seen position. */
    public record Lock(UUID entity, UUID subLevel, UUID shaolib, Vec3 position) {
    }

    /**
     * Launch press on a rack. Starts a search session, or, while one is running, returns its lock
     * and ends the session once the seeker has one.
     */
    public static Lock press(ServerLevel level, BlockPos launcher, BlockPos controllerPos, Vec3 localMuzzle,
                             Direction facing) {
        // Any missing argument is a no-op that reports nothing and leaves the session map
        // untouched.
        if (level == null || launcher == null || localMuzzle == null || facing == null) {
            return null;
        }
        long now = level.getGameTime();
        String sessionKey = key(level, launcher);
        Session session = SESSIONS.get(sessionKey);
        // A stored session for another ServerLevel instance, or one past its expiry, is treated as
        // absent and replaced below rather than reused.
        if (session != null && session.level == level && !session.expired(now)) {
            if (session.lock == null) {
                // An immediate scan lets a press catch a contact between tick scans; it also
                // pushes the next tick scan ten ticks out, and can promote a candidate whose dwell
                // has just elapsed.
                scan(session, now);
            }
            Lock lock = session.lock;
            if (lock == null) {
                report("search", level, launcher, null, SubLevelPositions.worldPosition(level, localMuzzle), null);
                return null;
            }
            // Returning a lock consumes the session, so the next press starts a fresh search.
            SESSIONS.remove(sessionKey);
            report("locked", level, launcher,
                    offBoresightDegrees(session.origin(), session.boresight(), lock.position()),
                    SubLevelPositions.worldPosition(level, localMuzzle), lock.position());
            return lock;
        }
        // The rack's own sub-level and its physics group are captured once here, so the scans can
        // exclude the launcher's own structure for the whole session.
        SubLevel own = ownSubLevel(level, launcher);
        SESSIONS.put(sessionKey, new Session(level, launcher, controllerPos, localMuzzle, facing,
                now + SEARCH_TICKS, now + SCAN_INTERVAL, own, ownGroup(level, own)));
        report("search", level, launcher, null, SubLevelPositions.worldPosition(level, localMuzzle), null);
        return null;
    }

    /** Stores a lock for a launcher to pick up shortly afterwards. */
    public static void handOver(ServerLevel level, BlockPos launcher, Lock lock) {
        if (level == null || launcher == null || lock == null) {
            return;
        }
        // The pending lock stays valid for LOCK_DWELL_TICKS (40) game ticks; for example, stored
        // at tick 1000 it is still returned at tick 1040 and refused from tick 1041.
        HANDOVERS.put(key(level, launcher), new Pending(lock, level, level.getGameTime() + LOCK_DWELL_TICKS));
    }

    /**
     * Reads a pending lock once: the entry is removed even when it has expired, so a second call
     * for the same rack returns null.
     */
    public static Lock takeHandOver(ServerLevel level, BlockPos seeker) {
        if (level == null || seeker == null) {
            return null;
        }
        Pending pending = HANDOVERS.remove(key(level, seeker));
        // The deadline is checked against the pending level's clock, not the caller's.
        return pending == null || pending.expired() ? null : pending.lock();
    }

    /** One-line log trail for a seeker stage. */
    public static void report(String stage, Level level, BlockPos rack, Double offBoresight, Vec3 muzzle, Vec3 target) {
        // Every optional field is printed as "-" when null; the off-boresight angle is given to
        // one decimal and positions to two, using Locale.ROOT so the decimal separator does not
        // change with the server locale.
        try {
            FireControlCompat.LOGGER.info("ir-seeker: stage={} rack={} offBoresight={} muzzle={} target={} space={}",
                    stage,
                    rack == null ? "-" : rack.toShortString(),
                    offBoresight == null ? "-" : String.format(Locale.ROOT, "%.1f", offBoresight),
                    muzzle == null ? "-" : String.format(Locale.ROOT, "%.2f/%.2f/%.2f", muzzle.x, muzzle.y, muzzle.z),
                    target == null ? "-" : String.format(Locale.ROOT, "%.2f/%.2f/%.2f", target.x, target.y, target.z),
                    spaceName(level, rack));
        } catch (Throwable ignored) {
            // Logging must never affect guidance.
        }
    }

    /** Reports whether the rack lies in Sable plot space or in the world. */
    public static String spaceName(Level level, BlockPos rack) {
        // Null inputs and any lookup failure both fall back to "world", so logging never throws
        // from here.
        if (level == null || rack == null) {
            return "world";
        }
        try {
            return SubLevelPositions.inPlotSpace(level, Vec3.atCenterOf(rack)) ? "plot" : "world";
        } catch (Throwable ignored) {
            return "world";
        }
    }

    /**
     * Angle in degrees between the axis and the direction from origin to point; for example, a
     * point straight ahead gives 0 and one at right angles gives 90.
     */
    public static double offBoresightDegrees(Vec3 origin, Vec3 axis, Vec3 point) {
        if (origin == null || axis == null || point == null) {
            return 0.0D;
        }
        try {
            Vec3 toward = point.subtract(origin);
            // A point at the origin or a zero axis has no defined direction, so 0 is returned
            // instead of a NaN from normalizing a zero vector.
            if (toward.lengthSqr() < 1.0E-8D || axis.lengthSqr() < 1.0E-8D) {
                return 0.0D;
            }
            double cosine = toward.normalize().dot(axis.normalize());
            // The cosine is clamped to [-1, 1] because rounding in the dot product can push it
            // slightly outside, where acos would return NaN.
            return Math.toDegrees(Math.acos(Math.max(-1.0D, Math.min(1.0D, cosine))));
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }

    /** The active search/lock session for a rack, or {@code null}. */
    public static Session active(ServerLevel level, BlockPos rack) {
        if (level == null || rack == null) {
            return null;
        }
        Session session = SESSIONS.get(key(level, rack));
        // Expiry is checked here too, because the tick may not yet have removed a session that has
        // just expired.
        return session == null || session.level != level || session.expired(level.getGameTime()) ? null : session;
    }

    /**
     * Runs once per server tick after the level ticks, driving periodic scans and cleaning up both
     * maps.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips all work when no session or hand-over is active.
        if (SESSIONS.isEmpty() && HANDOVERS.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Session> entry : SESSIONS.entrySet()) {
            Session session = entry.getValue();
            // Each session is timed by its own level's clock, since sessions from several
            // dimensions share this map.
            long now = session.level.getGameTime();
            if (session.expired(now)) {
                // Removing while iterating is allowed by the ConcurrentHashMap entry iterator.
                SESSIONS.remove(entry.getKey());
                continue;
            }
            if (now >= session.nextScan) {
                scan(session, now);
            }
        }
        // Hand-overs not collected by takeHandOver within their window are dropped here.
        HANDOVERS.entrySet().removeIf(entry -> entry.getValue().expired());
    }

    /**
     * A handed-over lock with the level whose game time decides its deadline.
     */
    private record Pending(Lock lock, ServerLevel level, long deadline) {
        private boolean expired() {
            return level.getGameTime() > deadline;
        }
    }

    private static void scan(Session session, long now) {
        // Set first so the interval holds even if later lookups fail; each candidate source is
        // wrapped in its own catch.
        session.nextScan = now + SCAN_INTERVAL;
        ServerLevel level = session.level;
        // Image lock restricts the search to Sub-Levels at a shorter range.
        boolean imageLockActive = imageLockActive(level);
        double range = imageLockActive ? IMAGE_SEARCH_RANGE : SEARCH_RANGE;
        Vec3 origin = session.origin();
        Vec3 axis = session.axis();
        Vec3 boresight = session.boresight();
        // Never lock the launcher's own structure.
        AABB self = session.ownBounds == null ? null : session.ownBounds.inflate(2.0D);

        // Starting at the cone's cosine means any contact that passes score() also passes better()
        // against this start value.
        double bestScore = SEARCH_HALF_COS;
        double bestDistance = Double.MAX_VALUE;
        Lock best = null;
        // Cleared each scan; only a held lock seen again inside the off-axis cone sets it, and
        // holdLock reads it to decide whether the grace timer runs.
        session.lockSeen = false;
        // New contacts are scored against the search axis inside the narrow cone; a held lock only
        // has to stay inside the wider off-axis cone around the boresight.
        double[] findScore = new double[2];
        double[] keepScore = new double[2];

        // Image lock leaves out entity contacts entirely; only sub-levels, and a cue that is a
        // sub-level, remain.
        if (!imageLockActive) {
            try {
                // A cube with half-side equal to the range; score() then narrows this to a sphere
                // of that radius and to the cone.
                AABB box = AABB.ofSize(origin, range * 2.0D, range * 2.0D, range * 2.0D);
                for (Entity entity : level.getEntities((Entity) null, box, InfraredMissileEntity::isSeekerTarget)) {
                    Vec3 position = entity.getBoundingBox().getCenter();
                    if (self != null && self.contains(position)) {
                        continue;
                    }
                    if (insideOwnGroup(session, position)) {
                        continue;
                    }
                    // The held lock is matched by id and tested against the boresight, not the
                    // steered search axis, so it is never also offered as a new candidate.
                    if (session.lock != null && entity.getUUID().equals(session.lock.entity())) {
                        // A held lock only needs to stay inside the off-axis cone.
                        if (score(origin, boresight, position, range, OFF_AXIS_HALF_COS, keepScore)) {
                            session.lockSeen = true;
                            // The lock's position is refreshed to where the contact is now seen.
                            session.lock = new Lock(entity.getUUID(), null, null, position);
                        }
                        continue;
                    }
                    if (!score(origin, axis, position, range, SEARCH_HALF_COS, findScore)) {
                        continue;
                    }
                    // Higher cosine wins; within 1e-6 the nearer contact wins. For example,
                    // cosines 0.999 at 800 blocks and 0.990 at 100 blocks pick the first.
                    if (better(findScore[0], findScore[1], bestScore, bestDistance)) {
                        bestScore = findScore[0];
                        bestDistance = findScore[1];
                        best = new Lock(entity.getUUID(), null, null, position);
                    }
                }
            } catch (Throwable ignored) {
                // Live-entity candidates are optional; Sub-Level candidates still function.
            }
        }

        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) {
                for (SubLevel sub : container.getAllSubLevels()) {
                    if (sub == null || sub.isRemoved()) {
                        continue;
                    }
                    UUID id = sub.getUniqueId();
                    // The launcher's own sub-level and every body in its physics group are never
                    // candidates.
                    if (id.equals(session.ownStructure) || session.ownGroup.contains(id)) {
                        continue;
                    }
                    // A sub-level contact is aimed at the centre of its bounding box.
                    Vec3 center = sub.boundingBox().toMojang().getCenter();
                    if (session.lock != null && id.equals(session.lock.subLevel())) {
                        // Held solution: wider off-axis tolerance so the lock is not dropped.
                        if (score(origin, boresight, center, range, OFF_AXIS_HALF_COS, keepScore)) {
                            session.lockSeen = true;
                            session.lock = new Lock(null, id, null, center);
                        }
                        continue;
                    }
                    if (!score(origin, axis, center, range, SEARCH_HALF_COS, findScore)) {
                        continue;
                    }
                    if (better(findScore[0], findScore[1], bestScore, bestDistance)) {
                        bestScore = findScore[0];
                        bestDistance = findScore[1];
                        best = new Lock(null, id, null, center);
                    }
                }
            }
        } catch (Throwable ignored) {
            // Sub-Level lookups are optional.
        }

        // Shaolib missiles are considered only when the bridge reports itself available and image
        // lock is off; the dimension filter compares string ids because these objects are not tied
        // to this ServerLevel.
        if (!imageLockActive && ShaolibBridge.available()) {
            try {
                String dimension = level.dimension().location().toString();
                for (Object missile : ShaolibBridge.activeInstances()) {
                    if (missile == null || !ShaolibBridge.isTauOrHellfire(missile)
                            || !ShaolibBridge.isAlive(missile)
                            || !dimension.equals(ShaolibBridge.dimensionId(missile))) {
                        continue;
                    }
                    Vec3 position = ShaolibBridge.position(missile);
                    if (position == null) {
                        continue;
                    }
                    // A missile whose id is null can still become a candidate but can never match
                    // a held Shaolib lock.
                    UUID id = ShaolibBridge.uuidFor(missile);
                    if (session.lock != null && id != null && id.equals(session.lock.shaolib())) {
                        // Held solution: wider off-axis tolerance so the lock is not dropped.
                        if (score(origin, boresight, position, range, OFF_AXIS_HALF_COS, keepScore)) {
                            session.lockSeen = true;
                            session.lock = new Lock(null, null, id, position);
                        }
                        continue;
                    }
                    if (!score(origin, axis, position, range, SEARCH_HALF_COS, findScore)) {
                        continue;
                    }
                    if (better(findScore[0], findScore[1], bestScore, bestDistance)) {
                        bestScore = findScore[0];
                        bestDistance = findScore[1];
                        best = new Lock(null, null, id, position);
                    }
                }
            } catch (Throwable ignored) {
                // Shaolib's missile registry is optional at runtime.
            }
        }

        // A controller cue is accepted only when it lies within 30 degrees of the boresight and
        // inside the 10-degree search cone around the axis. The axis already points at any cue
        // within 30 degrees, so such a cue passes the second test with cosine 1.
        Lock cued = session.cued();
        if (cued != null && (!imageLockActive || cued.subLevel() != null)
                && !insideOwnGroup(session, cued.position())
                && score(origin, boresight, cued.position(), range, OFF_AXIS_HALF_COS, keepScore)
                && score(origin, axis, cued.position(), range, SEARCH_HALF_COS, findScore)) {
            // A cue matching the held lock refreshes it and ends the scan here, bypassing holdLock
            // and resetting the grace timer.
            if (sameContact(cued, session.lock)) {
                session.lockSeen = true;
                session.lock = cued;
                session.lostSince = Long.MIN_VALUE;
                return;
            }
            // A newer controller-provided solution replaces any previous contact.
            session.lock = null;
            session.lostSince = Long.MIN_VALUE;
            best = cued;
        }

        holdLock(session, best, now);
    }

    /**
     * Keeps an established lock through short gaps in observation, and promotes a new contact to a
     * lock only after it has been seen continuously for the dwell time.
     */
    private static void holdLock(Session session, Lock seen, long now) {
        // Held-lock branch: a lock missing from a scan starts a timer, and only a gap of
        // LOCK_GRACE_TICKS drops it. With ten-tick scans, a lock first missed at tick 100 survives
        // the misses at 110, 120 and 130 and is released at 140.
        if (session.lock != null) {
            if (session.lockSeen) {
                session.lostSince = Long.MIN_VALUE;
                if (sameContact(seen, session.lock)) {
                    // Seen rarely matches the held lock here, since the scan loops skip the held
                    // contact when picking candidates.
                    session.lock = seen;
                }
                return;
            }
            // Long.MIN_VALUE marks "not currently lost"; the first missed scan records the loss
            // time and keeps the lock.
            if (session.lostSince == Long.MIN_VALUE) {
                session.lostSince = now;
                return;
            }
            if (now - session.lostSince < LOCK_GRACE_TICKS) {
                return;
            }
            // Once the grace period runs out the lock and any candidate are cleared, and the same
            // scan's best contact may then start a new dwell.
            session.lock = null;
            session.lostSince = Long.MIN_VALUE;
            session.candidate = null;
            session.candidateSince = 0L;
        }
        if (seen == null) {
            session.candidate = null;
            session.candidateSince = 0L;
            return;
        }
        // A different contact restarts the dwell clock, so only continuous sightings of one id
        // count toward a lock.
        if (!sameContact(seen, session.candidate)) {
            session.candidate = seen;
            session.candidateSince = now;
            return;
        }
        // The stored candidate takes the newest position while keeping its original start tick.
        session.candidate = seen;
        // With ten-tick scans, a candidate first seen at tick 200 keeps waiting through 210, 220
        // and 230 and locks at 240, on its fifth consecutive sighting.
        if (now - session.candidateSince < LOCK_DWELL_TICKS) {
            return;
        }
        session.lock = seen;
        session.lostSince = Long.MIN_VALUE;
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] ir seeker locked launcher={} target={} pos={} dist={} image={}",
                session.launcher,
                seen.entity() != null ? seen.entity() : seen.subLevel() != null ? seen.subLevel() : seen.shaolib(),
                seen.position(),
                Math.sqrt(session.origin().distanceToSqr(seen.position())),
                imageLockActive(session.level));
    }

    /**
     * Looks up where the locked contact is now, by whichever of its three ids is set; it returns
     * null when the contact is gone, removed or the lookup fails.
     */
    private static Vec3 livePosition(ServerLevel level, Lock lock) {
        if (lock == null) {
            return null;
        }
        try {
            if (lock.entity() != null) {
                Entity entity = level.getEntity(lock.entity());
                return entity == null || !entity.isAlive() || entity.isRemoved()
                        ? null : entity.getBoundingBox().getCenter();
            }
            if (lock.subLevel() != null) {
                SubLevelContainer container = SubLevelContainer.getContainer(level);
                SubLevel sub = container == null ? null : container.getSubLevel(lock.subLevel());
                return sub == null || sub.isRemoved() ? null : sub.boundingBox().toMojang().getCenter();
            }
            return lock.shaolib() == null ? null : ShaolibBridge.position(lock.shaolib());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Two locks are the same contact when all three ids match, whatever their positions; a null on
     * either side never matches.
     */
    private static boolean sameContact(Lock first, Lock second) {
        return first != null && second != null
                && Objects.equals(first.entity(), second.entity())
                && Objects.equals(first.subLevel(), second.subLevel())
                && Objects.equals(first.shaolib(), second.shaolib());
    }

    /** True when image lock is enabled and daylight/clear-sky conditions hold. */
    public static boolean imageLockActive(ServerLevel level) {
        return FireControlLeadSettings.imageLockEnabled() && imageLockUsable(level);
    }

    /** Whether it is currently day with a clear sky in this level. */
    public static boolean imageLockUsable(ServerLevel level) {
        // Requires daytime and neither rain nor thunder; a null level counts as unusable.
        return level != null && level.isDay() && !level.isRaining() && !level.isThundering();
    }

    /** The HUD hint for the current search mode. */
    public static String searchHint(ServerLevel level) {
        // Picks one of three fixed HUD strings: plain IR search when image lock is disabled,
        // otherwise image-lock search or an unavailable notice depending on imageLockUsable.
        if (!FireControlLeadSettings.imageLockEnabled()) {
            return "红外导引头搜索中…";
        }
        return imageLockUsable(level) ? "图像锁定搜索中…" : "图像锁定：仅限白天晴朗";
    }

    /**
     * Gives the cosine between the axis and the direction to the point, which assumes the axis has
     * unit length; all axes passed here are normalized or built from unit vectors. It rejects
     * points beyond range and points coincident with the origin.
     */
    private static boolean score(Vec3 origin, Vec3 axis, Vec3 point, double range, double minimumScore, double[] out) {
        Vec3 toward = point.subtract(origin);
        double distanceSquared = toward.lengthSqr();
        if (distanceSquared > range * range || distanceSquared < 1.0E-8D) {
            return false;
        }
        double distance = Math.sqrt(distanceSquared);
        double score = toward.dot(axis) / distance;
        if (score < minimumScore) {
            return false;
        }
        out[0] = score;
        out[1] = distance;
        return true;
    }

    private static boolean better(double score, double distance, double bestScore, double bestDistance) {
        // The 1e-6 tolerance stops rounding noise in the cosines from overriding a genuinely
        // nearer contact.
        return score > bestScore + 1.0E-6D || (Math.abs(score - bestScore) <= 1.0E-6D && distance < bestDistance);
    }

    private static String key(ServerLevel level, BlockPos rack) {
        // The dimension id joined to the packed block position gives one key per rack per
        // dimension, so equal positions in different dimensions do not collide.
        return level.dimension().location() + "|" + rack.asLong();
    }

    /**
     * Maps a sub-level-local point to world space; if the Sable call throws, the vector is used as
     * given.
     */
    private static Vec3 project(ServerLevel level, Vec3 vector) {
        try {
            return Sable.HELPER.projectOutOfSubLevel(level, vector);
        } catch (Throwable ignored) {
            return vector;
        }
    }

    // World-space forward direction of the rack, falling back to the block facing.
    private static Vec3 axis(ServerLevel level, Vec3 muzzle, Direction facing, Vec3 origin) {
        // The facing's unit step vector; used as-is when projection fails or yields no usable
        // direction.
        Vec3 local = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        try {
            Vec3 world = Sable.HELPER.projectOutOfSubLevel(level, muzzle.add(local)).subtract(origin);
            // The negated comparison also rejects a NaN length, which a plain "< 1e-8" test would
            // let through.
            if (!(world.lengthSqr() > 1.0E-8D)) {
                return local;
            }
            return world.normalize();
        } catch (Throwable ignored) {
            return local;
        }
    }

    /**
     * Rotates the unit vector current by the given angle toward desired, within the plane they
     * span. If desired is parallel or opposite to current, that plane is undefined and current is
     * returned unchanged.
     */
    private static Vec3 slew(Vec3 current, Vec3 desired, double degrees) {
        Vec3 tangent = desired.subtract(current.scale(desired.dot(current)));
        if (tangent.lengthSqr() < 1.0E-8D) {
            return current;
        }
        double radians = Math.toRadians(degrees);
        // The tangent is perpendicular to current, so cos and sin weights keep the result at unit
        // length.
        return current.scale(Math.cos(radians)).add(tangent.normalize().scale(Math.sin(radians)));
    }

    /**
     * Ids of bodies grouped with the launcher's own sub-level; an empty set without one, and just
     * its own id if the group lookup throws.
     */
    private static Set<UUID> ownGroup(ServerLevel level, SubLevel own) {
        if (own == null) {
            return Set.of();
        }
        try {
            return PhysicsGroups.group(level, own.getUniqueId());
        } catch (Throwable ignored) {
            return Set.of(own.getUniqueId());
        }
    }

    private static boolean insideOwnGroup(Session session, Vec3 point) {
        // With no own group there is nothing to exclude, which also skips the body lookup.
        if (session.ownGroup.isEmpty()) {
            return false;
        }
        try {
            // Any body that contains the point and belongs to the launcher's group marks the point
            // as the launcher's own.
            for (UUID body : PhysicsGroups.bodiesContaining(session.level, point, 0.0D)) {
                if (session.ownGroup.contains(body)) {
                    return true;
                }
            }
        } catch (Throwable ignored) { /* lookup unavailable → treat as free space */ }
        return false;
    }

    /**
     * The sub-level holding the rack block, or null when the rack is not in one, the sub-level was
     * removed, or the lookup throws.
     */
    private static SubLevel ownSubLevel(ServerLevel level, BlockPos rack) {
        try {
            SubLevel sub = Sable.HELPER.getContaining(level, rack);
            return sub == null || sub.isRemoved() ? null : sub;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** One rack's search state. The muzzle is kept in rack-local space and reprojected each tick. */
    public static final class Session {
        /**
         * Geometry and scans all use this level's clock and lookups.
         */
        private final ServerLevel level;
        private final BlockPos launcher;
        private final Vec3 localMuzzle;
        private final Direction facing;
        private final BlockPos controllerPos;
        /**
         * Radar contact from the controller at the last geometry refresh, already moved to its
         * live position.
         */
        private Lock cued;
        /**
         * Long.MIN_VALUE while the held lock is being seen; otherwise the tick of the first scan
         * that missed it.
         */
        private long lostSince = Long.MIN_VALUE;
        private Vec3 origin;
        private Vec3 boresight;
        private Vec3 axis;
        /**
         * Null unless a contact is cued at the last refresh.
         */
        private Vec3 fovAnchor;
        /**
         * The game tick of the last refresh; refreshGeometry skips recomputing when it matches the
         * current tick.
         */
        private long geometryTick = Long.MIN_VALUE;
        private final long expiresAt;
        private final UUID ownStructure;
        /**
         * The own sub-level's bounding box as it was when the session was created; it is not
         * updated later.
         */
        private final AABB ownBounds;
        private final Set<UUID> ownGroup;
        private long nextScan;
        /**
         * Contact waiting out its dwell, with candidateSince the tick it was first seen; 0 when
         * there is none.
         */
        private Lock candidate;
        private long candidateSince;
        private boolean lockSeen;
        /**
         * Current lock; non-null means press() will return it and end the session.
         */
        private Lock lock;

        private Session(ServerLevel level, BlockPos launcher, BlockPos controllerPos, Vec3 localMuzzle, Direction facing,
                        long expiresAt, long nextScan, SubLevel own, Set<UUID> ownGroup) {
            this.level = level;
            this.launcher = launcher;
            this.controllerPos = controllerPos;
            this.localMuzzle = localMuzzle;
            this.facing = facing;
            this.expiresAt = expiresAt;
            this.nextScan = nextScan;
            this.ownStructure = own == null ? null : own.getUniqueId();
            this.ownBounds = own == null ? null : own.boundingBox().toMojang();
            this.ownGroup = ownGroup;
            // Computing geometry in the constructor means the cached values exist before the first
            // accessor call.
            refreshGeometry();
        }

        private void refreshGeometry() {
            long tick = level.getGameTime();
            if (tick == geometryTick) {
                return;
            }
            geometryTick = tick;
            // The origin and boresight are reprojected from the rack-local muzzle so they follow
            // the rack if its sub-level moves.
            Vec3 base = project(level, localMuzzle);
            Vec3 look = IrSeekerSession.axis(level, localMuzzle, facing, base);
            Vec3 gaze = look;
            Lock committed = radarLockedContact();
            Vec3 solution = committed == null ? null : committed.position();
            Vec3 target = solution == null ? null : solution.subtract(base);
            cued = committed;
            fovAnchor = null;
            // A cue within 30 degrees of the boresight turns the search axis straight at it. A cue
            // farther off only slews the axis 30 degrees toward it: a contact 50 degrees off
            // leaves the 10-degree cone covering 20 to 40 degrees, so the scan cannot accept it.
            if (target != null && target.lengthSqr() > 1.0E-6D) {
                Vec3 toward = target.normalize();
                if (toward.dot(gaze) >= OFF_AXIS_HALF_COS) {
                    gaze = toward;
                    // The anchor sits on the contact when it is within SEARCH_RANGE, otherwise 50
                    // blocks ahead along the axis; the image-lock range is not used here.
                    fovAnchor = target.lengthSqr() <= SEARCH_RANGE * SEARCH_RANGE
                            ? solution
                            : base.add(gaze.scale(FRAME_ANCHOR_DISTANCE));
                } else {
                    gaze = slew(look, toward, OFF_AXIS_HALF_ANGLE_DEGREES);
                    fovAnchor = base.add(gaze.scale(FRAME_ANCHOR_DISTANCE));
                }
            }
            origin = base;
            boresight = look;
            axis = gaze;
        }

        /**
         * Reads the controller's radar-locked sub-level id, or in aircraft radar mode its selected
         * target when no sub-level is locked, and builds a lock of the kind that id denotes.
         */
        private Lock radarLockedContact() {
            try {
                if (controllerPos == null
                        || !(level.getBlockEntity(controllerPos) instanceof StabilizerControllerBlockEntity controller)) {
                    return null;
                }
                UUID selected = controller.getRadarLockedSubLevelId();
                if (selected == null && controller.isAircraftRadarMode()) {
                    selected = controller.getAircraftSelectedTargetId();
                }
                if (selected == null) {
                    return null;
                }
                StabilizerControllerBlockEntity.RadarContact contact = controller.getRadarContact(selected);
                if (contact == null) {
                    return null;
                }
                // A Shaolib id is checked first; otherwise the contact's missile flag chooses
                // between an entity lock and a sub-level lock.
                Lock tracked = ShaolibBridge.isShaolibId(selected)
                        ? new Lock(null, null, selected, contact.center())
                        : contact.missile()
                                ? new Lock(selected, null, null, contact.center())
                                : new Lock(null, selected, null, contact.center());
                Vec3 live = livePosition(level, tracked);
                // The controller's reported centre is replaced with the live position, and a
                // contact that cannot be found live yields no cue.
                return live == null ? null : new Lock(tracked.entity(), tracked.subLevel(), tracked.shaolib(), live);
            } catch (Throwable ignored) {
                return null;
            }
        }

        private boolean expired(long now) {
            // Strictly greater, so the session still counts as live on its expiry tick itself.
            return now > expiresAt;
        }

        public Vec3 origin() {
            refreshGeometry();
            return origin;
        }

        /** Search axis: the boresight, steered toward a cued radar contact when there is one. */
        public Vec3 axis() {
            refreshGeometry();
            return axis;
        }

        /** World-space forward direction of the rack. */
        public Vec3 boresight() {
            refreshGeometry();
            return boresight;
        }

        /** The point the rendered FOV is centred on, or null when no contact is cued. */
        public Vec3 fovAnchor() {
            refreshGeometry();
            return fovAnchor;
        }

        /** Radar contact published by the linked stabilizer controller, if any. */
        public Lock cued() {
            refreshGeometry();
            return cued;
        }

        /** Live position of the held lock, falling back to its last seen position. */
        public Vec3 lockPosition() {
            // Reads the field once so a concurrent scan that clears the lock cannot cause a null
            // dereference between the check and the use.
            Lock held = lock;
            if (held == null) {
                return null;
            }
            Vec3 live = livePosition(level, held);
            return live != null ? live : held.position();
        }

        /** Remaining ticks before the session expires. */
        public long ticksLeft(long now) {
            // Clamped at zero so callers never see a negative count once the session has expired.
            return Math.max(0L, expiresAt - now);
        }
    }
}
