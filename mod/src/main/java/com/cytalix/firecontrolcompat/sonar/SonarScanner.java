package com.cytalix.firecontrolcompat.sonar;

import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.PhysicsGroups;
import com.cytalix.firecontrolcompat.SilencerShield;
import com.cytalix.firecontrolcompat.TargetClassifier;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sonar scan resolution: gathers the contacts around a sonar.
 * Both modes hear recent pulses from the shared sonar log; mobs and
 * sub-level bodies show when they moved since the last look, or always
 * on an active ping. Active pings also pick up compat missiles.
 */
public final class SonarScanner {

    private static final int HEARD_WINDOW_TICKS = 40;
    private static final int MAX_HEARD = 128;
    private static final int MAX_CONTACTS = 64;
    /** Mob must displace at least this between looks to read as moving. */
    private static final double MOVING_MOB = 0.15;
    /** Previously-seen sub-level center displaced at least this → moving body. */
    private static final double MOVING_BODY = 0.25;
    /** Grid size for the per-scan residence lookup. */
    private static final double CELL = 8.0;
    /** At most this many group members get a gunfire contact per burst. */
    private static final int MAX_GUNFIRE_GROUP = 16;

    /** Per sonar owner: the entity positions seen last look (movement test). */
    private static final class ScanMemory {
        private final Map<UUID, Vec3> mobs = new HashMap<>();
        /** Sub-level body centers seen last look. */
        private final Map<UUID, Vec3> bodies = new HashMap<>();
    }

    /**
     * Keys are held weakly, so an owner's movement memory goes away once the owner is no longer
     * reachable.
     */
    private static final Map<Object, ScanMemory> MEMORY =
            new WeakHashMap<>();

    private static synchronized ScanMemory memoryOf(Object owner) {
        return MEMORY.computeIfAbsent(owner, o -> new ScanMemory());
    }

    private SonarScanner() {}

    /** Collects the contacts a sonar hears (passive) or pings (active) inside its window. */
    public static List<SonarContact> scan(
            Level level, Object owner, Vec3 origin, Vec3 forward, double range,
            double arc, double pitchUp, double pitchDown, boolean active,
            Set<UUID> excluded, List<AABB> exemptions) {
        Map<Object, SonarContact> contacts = new LinkedHashMap<>();
        // Returns before touching memory, so a scan with no level or origin changes nothing.
        if (level == null || origin == null) return List.of();
        ScanMemory memory = memoryOf(owner);
        // Per-scan water-cell key cache — several contacts share a cell.
        HashMap<Long, Object> groupIds = new HashMap<>();
        // Hulls are reached at least 16 blocks out.
        final double heardScale = Math.max(16.0, range);
        for (SonarLog.Pulse pulse : SonarLog.recent(level, HEARD_WINDOW_TICKS, MAX_HEARD)) {
            // Skip our own pulses and anything beyond range.
            if (pulse.owner() == owner) continue;
            if (pulse.position().distanceTo(origin) > range) continue;
            // Contacts key by their residence (body id or water cell), so
            // repeated pulses from one place merge into one contact.
            Object ambientKey = bodyKey(level, pulse.position(), groupIds);
            // Only body residences are UUIDs. Water-cell keys are strings and can never be
            // excluded.
            if (ambientKey instanceof UUID amb && excluded.contains(amb)) continue;
            offer(contacts, ambientKey, new SonarContact(
                    pulse.kind(),
                    pulse.position()));
            // Gunfire from a body also marks the rest of its physics group.
            if (pulse.kind() == SonarKind.GUNFIRE && ambientKey instanceof UUID burstId) {
                offerGunfireOnGroup(contacts, level, burstId, excluded);
            }
        }
        // Mobs: shown when they moved since the last look, or always on an
        // active ping, unless inside an exempt box.
        try {
            // This is a cube of half-width range. The true spherical distance is checked later by
            // inWindow.
            AABB box = new AABB(origin, origin).inflate(range);
            Map<UUID, Vec3> seenNow = new HashMap<>();
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box)) {
                if (e == null || e.isRemoved() || !e.isAlive()) continue;
                Vec3 here = e.position();
                seenNow.put(e.getUUID(), here);
                Vec3 was = memory.mobs.get(e.getUUID());
                // A first sighting has no earlier position, so a newly seen mob shows only on an
                // active ping.
                boolean moved = was != null && here.distanceTo(was) >= MOVING_MOB;
                if ((moved || active) && !insideAny(exemptions, here))
                    offer(contacts, e.getUUID(), new SonarContact(SonarKind.MOB, here));
            }
            // Memory is replaced only after the whole loop finishes. If the loop throws, the
            // previous positions stay.
            memory.mobs.clear();
            memory.mobs.putAll(seenNow);
        } catch (Throwable ignored) {}

        // Sub-level bodies: moving ones, or all on an active ping, with an
        // echo size taken from their bounds.
        int bodiesSeen = 0;
        int bodiesKept = 0;
        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            Iterable<? extends SubLevel> everything
                    = container == null ? List.of() : container.getAllSubLevels();
            Map<UUID, Vec3> centersNow = new HashMap<>();
            // Bodies are gathered out to at least 16 blocks, but the final window check still
            // limits them by range.
            double bodyReach = heardScale;
            for (SubLevel b : everything) {
                if (b == null || b.isRemoved()) continue;
                bodiesSeen++;
                try {
                    UUID bid = b.getUniqueId();
                    AABB local = b.boundingBox().toMojang();
                    Vec3 bodyAt = local.getCenter();
                    // Membership recorded even if out of range: "moved"
                    // must mean what it says, not "moved inside range".
                    if (bid == null) continue;
                    centersNow.put(bid, bodyAt);
                    if (excluded.contains(bid)) continue;
                    // Excluded bodies are still stored in centersNow, so their movement is tracked
                    // once they stop being excluded.
                    if (bodyAt.distanceTo(origin) > bodyReach) continue;
                    Vec3 was = memory.bodies.get(bid);
                    if ((was != null && was.distanceTo(bodyAt) >= MOVING_BODY) || active) {
                        offer(contacts, bid, new SonarContact(
                                SonarKind.BODY, bodyAt, echoOf(local)));
                        bodiesKept++;
                    }
                } catch (Throwable ignored) {}
            }
            // Replaced, not cumulative: removed bodies are forgotten.
            memory.bodies.clear();
            memory.bodies.putAll(centersNow);
        } catch (Throwable ignored) {}

        // Active only: compat missiles in range.
        if (active) {
            try {
                for (Entity m : level.getEntitiesOfClass(Entity.class,
                        new AABB(origin, origin).inflate(range))) {
                    if (m == null || m.isRemoved()) continue;
                    if (TargetClassifier.isCompatMissile(m) && !insideAny(exemptions, m.position()))
                        offer(contacts, m.getUUID(),
                                new SonarContact(SonarKind.AMMO, m.position()));
                }
            } catch (Throwable ignored) {}
        }

        // Final filter: silencer shields, the sonar's window and, for
        // passive listening, any blocking crossing.
        List<SonarContact> kept = new ArrayList<>(contacts.size());
        for (SonarContact c : contacts.values()) {
            Vec3 at = c.position();
            // A local nulling shield cuts both modes.
            if (SilencerShield.muffled(level, at)) continue;
            // Active reach is scaled by the echo reach along the path.
            double reach = active
                    ? range * SilencerShield.echoReach(level, at, origin)
                    : range;
            if (!inWindow(origin, forward, at, reach, arc, pitchUp, pitchDown)) continue;
            // Passive contacts are lost behind any crossing.
            if (!active && SilencerShield.crossings(level, at, origin) > 0) continue;
            kept.add(c);
        }
        // Sorted nearest first, so the cap below drops the farthest contacts.
        kept.sort(Comparator.comparingDouble(
                a -> a.position().distanceToSqr(origin)));
        if (kept.size() > MAX_CONTACTS) {
            // The sublist is copied so the returned list does not depend on the longer one.
            kept = new ArrayList<>(kept.subList(0, MAX_CONTACTS));
        }
        report(owner, kept, active, bodiesSeen, bodiesKept);
        return kept;
    }

    /** Logs the scan status only when it changes, and at most once per
     *  REPORT_GAP_MS per owner. */
    private static final Map<Object, String> LAST_REPORT = new WeakHashMap<>();
    private static final Map<Object, Long> LAST_REPORT_AT = new WeakHashMap<>();
    private static final long REPORT_GAP_MS = 500L;

    private static synchronized void report(Object owner, List<SonarContact> kept,
                                            boolean active, int bodiesSeen, int bodiesKept) {
        int mobs = 0, bodies = 0, ammo = 0, light = 0, medium = 0, heavy = 0;
        for (SonarContact c : kept) {
            switch (c.kind().weight()) {
                case LIGHT -> light++;
                case MEDIUM -> medium++;
                case HEAVY -> heavy++;
            }
            switch (c.kind()) {
                case MOB -> mobs++;
                case BODY -> bodies++;
                case AMMO -> ammo++;
                default -> {}
            }
        }
        // Every kept contact that is not a mob, body or ammo is counted as noise, such as gunfire
        // and other pulse kinds.
        int noise = kept.size() - mobs - bodies - ammo;
        String status = active
                ? "mode=active mobs=" + mobs + " hulls=" + bodies
                        + " ordnance=" + ammo + " noise=" + noise
                : "mode=passive light=" + light + " medium=" + medium
                        + " heavy=" + heavy;
        status += " hulls_seen=" + bodiesSeen + " hulls_marked=" + bodiesKept;
        // put returns the previous status, so an unchanged status returns here without moving the
        // timestamp.
        if (status.equals(LAST_REPORT.put(owner, status))) return;
        long now = System.currentTimeMillis();
        Long last = LAST_REPORT_AT.get(owner);
        // The stamp moves on every change, logged or not, so changes less than REPORT_GAP_MS apart
        // stay silent.
        LAST_REPORT_AT.put(owner, now);
        if (last != null && now - last < REPORT_GAP_MS) return;
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] sonar {} contacts={} {}",
                active ? "ping" : "listen", kept.size(), status);
    }

    /** Same key = one contact: the heavier weight, then the larger echo, wins. */
    private static void offer(Map<Object, SonarContact> contacts,
                              Object key, SonarContact candidate) {
        SonarContact held = contacts.get(key);
        if (held == null) {
            contacts.put(key, candidate);
            return;
        }
        // A higher ordinal means a heavier weight. On equal weight and equal echo the contact
        // already held is kept.
        int c = candidate.kind().weight().ordinal();
        int h = held.kind().weight().ordinal();
        if (c > h || c == h && candidate.echo() > held.echo()) {
            contacts.put(key, candidate);
        }
    }

    /** Echo size class from the largest side of the body's bounds. */
    private static int echoOf(AABB local) {
        double m = Math.max(local.getXsize(), Math.max(local.getYsize(), local.getZsize()));
        // Example: bounds of 10 x 30 x 8 give a largest side of 30, which is class 2. The
        // boundaries are 12, 28 and 60.
        return m < 12 ? 0 : m < 28 ? 1 : m < 60 ? 2 : 3;
    }

    /** Marks gunfire on the other loaded members of the firing body's
     *  physics group, skipping excluded ones. */
    private static void offerGunfireOnGroup(Map<Object, SonarContact> contacts,
            Level level, UUID burst, Set<UUID> excluded) {
        try {
            int kept = 0;
            for (UUID member : PhysicsGroups.group(level, burst)) {
                if (member == null || excluded.contains(member)) continue;
                SubLevel memberBody =
                        PhysicsGroups.resolve(level, member);
                if (memberBody == null) continue;
                offer(contacts, member, new SonarContact(
                        SonarKind.GUNFIRE, memberBody.boundingBox().toMojang().getCenter()));
                // Only members that were offered count toward the cap. Skipped members do not.
                if (++kept >= MAX_GUNFIRE_GROUP) return;
            }
        } catch (Throwable ignored) {}
    }

    /** Residence of a position for de-duping contacts: the sub-level that
     *  contains the location when there is one, otherwise its water cell.
     *  Water cells are cached per scan. */
    private static Object bodyKey(Level level, Vec3 pos, Map<Long, Object> cache) {
        long cell = cellOf(pos);
        Object key = null;
        try {
            Iterator<UUID> owners = PhysicsGroups.bodiesContaining(level, pos, 0.5).iterator();
            // If several bodies contain the point, the first one the iterator returns is used.
            if (owners.hasNext()) key = owners.next();
        } catch (Throwable ignored) {}
        // Body residences are looked up for each position; only water-cell keys are cached.
        if (key != null) return key;
        Object hit = cache.get(cell);
        if (hit != null) return hit;
        key = "water:" + cell;
        cache.put(cell, key);
        return key;
    }

    private static long cellOf(Vec3 p) {
        // Each axis keeps 21 bits, so negative cells wrap into the top of the range: floor(-3 / 8)
        // = -1 becomes 0x1FFFFF. Cells repeat every 2^21 cells, which is 16,777,216 blocks on each
        // axis.
        long x = (long) Math.floor(p.x / CELL) & 0x1FFFFF;
        long y = (long) Math.floor(p.y / CELL) & 0x1FFFFF;
        long z = (long) Math.floor(p.z / CELL) & 0x1FFFFF;
        return (x << 42) | (y << 21) | z;
    }

    private static boolean insideAny(List<AABB> boxes, Vec3 at) {
        if (boxes == null || boxes.isEmpty()) return false;
        for (AABB b : boxes) {
            if (b != null && b.contains(at)) return true;
        }
        return false;
    }

    /** Pure angular window: within range, inside the horizontal cone around
     *  the flat direction of sensForward, and within the independent up/down
     *  elevation limits. Full-width arc and pitch = full sphere. */
    public static boolean inWindow(Vec3 sensPos, Vec3 sensForward,
                                   Vec3 target, double range, double arc,
                                   double pitchUp, double pitchDown) {
        Vec3 toT = target.subtract(sensPos);
        double dist = toT.length();
        // Targets within half a block of the sensor never count, and this also keeps the division
        // below away from zero.
        if (dist < 0.5 || dist > range) return false;
        // A full-width arc and full up and down pitch skip all angle math.
        if (arc >= 180.0 && pitchUp >= 90.0 && pitchDown >= 90.0) return true;
        Vec3 dir = toT.scale(1.0 / dist);
        if (arc < 180.0) {
            // Only the horizontal part of sensForward is used. When it is missing or vertical, the
            // facing defaults to -Z.
            Vec3 fwd = sensForward == null ? new Vec3(0, 0, -1)
                    : new Vec3(sensForward.x, 0, sensForward.z);
            if (fwd.lengthSqr() < 1.0E-6) fwd = new Vec3(0, 0, -1);
            fwd = fwd.normalize();
            Vec3 flat = new Vec3(dir.x, 0, dir.z);
            // A target straight above or below has no horizontal direction and passes the cone
            // test.
            if (flat.lengthSqr() > 1.0E-6
                    && flat.normalize().dot(fwd) < Math.cos(Math.toRadians(arc))) return false;
        }
        if (pitchUp < 90.0 || pitchDown < 90.0) {
            // Elevation in degrees, positive upward. Example: dir.y = 0.5 gives 30. pitchDown is
            // given as a positive limit below the horizon.
            double tilt = Math.toDegrees(Math.asin(Mth.clamp(dir.y, -1.0, 1.0)));
            if (tilt > pitchUp || tilt < -pitchDown) return false;
        }
        return true;
    }
}
