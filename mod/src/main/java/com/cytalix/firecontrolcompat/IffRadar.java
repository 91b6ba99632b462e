package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.RemoteControlTracker;
import com.hooya.stabilizedturret.content.controller.RwrThreat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.hooya.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.hooya.stabilizedturret.content.iff.FireControlMissileOwnership;
import com.hooya.stabilizedturret.content.iff.IffIdentification;
import com.hooya.stabilizedturret.content.iff.IffTransponderBlockEntity;
import com.cytalix.firecontrolcompat.iff.IffOwnership;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The IFF gate. A missile is hidden from a rig's radar when it is friendly to that rig. Friendly is one
 * of two answers:
 *  - OFFICIAL: FireControl's own missile ownership reports the missile as friendly to the rig's channels.
 *  - FALLBACK: the missile's owner sub-level carries an IFF Transponder whose channel the rig also answers.
 */
public final class IffRadar {
    static { StartupProbe.staticBegin("IffRadar"); }

    private IffRadar() {}

    // Gen-keyed mark cache. Every operation here is individually fail-isolated (catch Throwable) and the
    // cache only ever misses a lookup — a miss recomputes via markCompute().
    /** Channel map TTL in gameTime ticks. */
    private static final long CHANNEL_TTL_TICKS = 40L;
    /** key = dimension + "/" + structureId → channel set (entry noted at tick N is valid to N+TTL). */
    private static final Map<String, Channels> CHANNEL_CACHE = new ConcurrentHashMap<>();
    /** Mark cache TTL in gameTime ticks. */
    public static final long MARK_TTL_TICKS = 40L;
    /** key = dimension + "/" + contact + "/own" + ownHash + "/t" + targetHash + "/g" + gen. */
    private static final Map<String, Mark> MARK_CACHE = new ConcurrentHashMap<>();
    /** Last computed answer per contact and own channel set, used to log answer changes. */
    private static final Map<String, Mark> MARK_LAST_ANSWER = new ConcurrentHashMap<>();
    private static final long MARK_LAST_ANSWER_TTL_TICKS = 2400L;
    /** Coarse invalidation by generation. */
    private static final AtomicLong MARK_GENERATION = new AtomicLong();
    private static final int MARK_SOFT_LIMIT = 512;
    private static final int MARK_HARD_LIMIT = 2048;
    /** Per-tick budget of miss log lines. */
    private static final int MARK_LOG_BUDGET = 6;
    private static final int MARK_AGGREGATE_TICKS = 20;

    private static final Map<Object, Integer> BINDING_COUNTS = new ConcurrentHashMap<>();

    private static long markLogTick = Long.MIN_VALUE;

    private static int markLogLeft = MARK_LOG_BUDGET;

    private static long markAggregateTick = Long.MIN_VALUE;

    private static long markHits;

    private static long markMisses;

    private static long markPruned;

    /** Wall-clock time of the last channel cache drop. */
    private static volatile long channelCacheDroppedAt;

    /** Minimum wall-clock interval between two channel cache drops. */
    private static final long CHANNEL_DROP_MILLIS = 50L;

    private record Mark(long tick, long gen, byte value) {}

    /** Bump the gen: mark cache entries bound to the old gen no longer hit. Also drops the CHANNEL cache,
     *  rate-limited to once per CHANNEL_DROP_MILLIS; a stale map inside that window is bounded by the
     *  CHANNEL_TTL_TICKS read gate. */
    public static void bump(String reason) {
        // Bumping first means any mark() already past its generation read still stores an entry
        // under the old gen, and that entry never hits again.
        long gen = MARK_GENERATION.incrementAndGet();
        long now = System.currentTimeMillis();
        // A zero timestamp means no drop yet, so the first bump always clears. With bumps at 1000
        // ms and 1030 ms, the second leaves the channel map in place because 30 < 50.
        boolean dropped = channelCacheDroppedAt == 0L || now - channelCacheDroppedAt >= CHANNEL_DROP_MILLIS;
        if (dropped) {
            channelCacheDroppedAt = now;
            CHANNEL_CACHE.clear();
        }
        FireControlCompat.LOGGER.info(
                "iff cache: invalidate gen={} reason={} keys={} ttl={} channels-dropped={}",
                gen, reason, MARK_CACHE.size(), MARK_TTL_TICKS, dropped);
    }

    /**
     * Records the binding count for a key and bumps the generation when a known count changes.
     */
    public static void noteBindingCount(Object key, int count) {
        if (key == null) return;
        try {
            Integer prev = BINDING_COUNTS.put(key, count);
            // The first count seen for a key only records it; a bump needs a known previous count
            // that differs.
            if (prev != null && prev != count) {
                bump("bindings " + prev + "->" + count);
            }
            // Clearing forgets every known count, so the next report for each key records without
            // bumping.
            if (BINDING_COUNTS.size() > 256) BINDING_COUNTS.clear();
        } catch (Throwable ignored) {}
    }

    /** Current cache generation — callers can key derived IFF caches on it so they invalidate on the
     *  same edges as bump(). */
    public static long generation() { return MARK_GENERATION.get(); }

    /** Channels this rig answers — its STRUCTURES (owned sub-levels) unioned with its BINDINGS (directly
     *  bound transponders). Both sources are read from the same instance. */
    public static Set<String> ownChannels(Level level, StabilizerControllerBlockEntity controller) {
        if (level == null || controller == null) return Set.of();
        long now;
        try {
            now = level.getGameTime();
        } catch (Throwable ignored) {
            now = Long.MIN_VALUE;
        }
        OwnCached hit = OWN_CACHE.get(controller);
        // Reuse requires the exact same gameTime; without a readable game time nothing is
        // memoized.
        if (hit != null && now != Long.MIN_VALUE && hit.tick() == now) return hit.channels();
        Set<String> fresh = rigChannels(level, controller.getOwnControlledSubLevelIds(), controller.getIffTransponderBindings());
        if (now != Long.MIN_VALUE) {
            // Cleared before the put, so the map holds at most 65 entries.
            if (OWN_CACHE.size() > 64) OWN_CACHE.clear();
            OWN_CACHE.put(controller, new OwnCached(now, fresh));
        }
        return fresh;
    }

    /** Same-tick memo for {@link #ownChannels(Level, StabilizerControllerBlockEntity)}: an entry is only
     *  reused within the gameTime tick it was computed in; the map is cleared once it exceeds 64 entries. */
    private record OwnCached(long tick, Set<String> channels) {}
    private static final Map<Object, OwnCached> OWN_CACHE = new ConcurrentHashMap<>();

    static { StartupProbe.staticEnd("IffRadar"); }

    /** Same rig contract for a connected display (it can carry its own structure ids + bindings). */
    public static Set<String> ownChannels(Level level, ConnectedDisplayBlockEntity display) {
        if (level == null || display == null) return Set.of();
        return rigChannels(level, display.getOwnStructureIdsForIff(), display.getIffTransponderBindings());
    }

    /**
     * Non-server players and players with no active rig answer no channels.
     */
    public static Set<String> ownChannelsOf(Player player) {
        if (!(player instanceof ServerPlayer sp)) return Set.of();
        StabilizerControllerBlockEntity c = controlledBy(sp);
        return c == null ? Set.of() : ownChannels(c.getLevel(), c);
    }

    // ===== mark cache =====

    /**
     * Cached {@link #markCompute}: 0 = none, 1 = friendly, 2 = hostile, 3 = unknown. The cache key carries
     * the dimension, the contact, the own channel hash, the contact structure's channel hash and the
     * current generation; entries expire after {@link #MARK_TTL_TICKS}.
     */
    public static byte mark(Level level, UUID contact, Set<String> ownChannels) {
        // An empty own set can never share a channel, so it returns 0 without touching the cache.
        if (level == null || contact == null || ownChannels == null || ownChannels.isEmpty()) return 0;
        if (ShaolibBridge.isShaolibId(contact)) return 0; // synthetic ids are never marked
        return markOnce(level, contact, ownChannels);
    }

    /** The single cached answer computation behind {@link #mark}. */
    private static byte markOnce(Level level, UUID contact, Set<String> ownChannels) {
        long tick;
        try {
            tick = level.getGameTime();
        } catch (Throwable ignored) {
            tick = Long.MIN_VALUE;
        }
        // Without a game time there is no TTL to check, so every call recomputes and nothing is
        // stored.
        if (tick == Long.MIN_VALUE) return markCompute(level, contact, ownChannels);
        long gen = MARK_GENERATION.get();
        UUID structure = markOwner(level, contact);
        // The exempt log is rate-limited to once per wall-clock second.
        reportExempt(level, contact, structure);
        Set<String> ownStructure = structure == null ? Set.of() : channelsOfStructure(level, structure);
        String dim = dimensionOf(level);
        // The key carries the hash of the target structure's channels, so a transponder change on
        // that structure moves to a new key even without a bump.
        String key = dim + "/" + contact + "/own" + ownChannels.hashCode()
                + "/t" + ownStructure.hashCode() + "/g" + gen;
        String stateKey = dim + "/" + contact + "/own" + ownChannels.hashCode();
        Mark hit = MARK_CACHE.get(key);
        // The tick >= check rejects entries stamped in the future, which happens when game time
        // goes backwards.
        if (hit != null && hit.gen() == gen && tick >= hit.tick() && tick - hit.tick() <= MARK_TTL_TICKS) {
            markHits++;
            reportMark(tick, key, true, tick - hit.tick(), gen, hit.value(), hit.value());
            window(tick);
            return hit.value();
        }
        byte value = markCompute(level, contact, ownChannels);
        markMisses++;
        Mark prev = MARK_LAST_ANSWER.get(stateKey);
        // The previous answer only feeds the change log. With a previous answer at tick 1000 and
        // now tick 3300, the age is 2300 ≤ 2400, so it counts as the prior answer.
        byte displayed = prev != null && tick >= prev.tick()
                && tick - prev.tick() <= MARK_LAST_ANSWER_TTL_TICKS ? prev.value() : value;
        MARK_LAST_ANSWER.put(stateKey, new Mark(tick, gen, value));
        MARK_CACHE.put(key, new Mark(tick, gen, value));
        reportMark(tick, key, false, hit == null ? -1L : tick - hit.tick(), gen, displayed, value);
        // Pruning runs only on a miss, after the new entry is in.
        if (MARK_CACHE.size() > MARK_SOFT_LIMIT) pruneMarks(dim, tick, gen);
        final long now = tick;
        // Only expired or future-stamped last answers go; the map can stay above the soft limit
        // when all are recent.
        if (MARK_LAST_ANSWER.size() > MARK_SOFT_LIMIT) MARK_LAST_ANSWER.entrySet().removeIf(
                e -> e.getValue() == null || now < e.getValue().tick()
                        || now - e.getValue().tick() > MARK_LAST_ANSWER_TTL_TICKS);
        window(tick);
        return value;
    }

    /**
     * When the deadline is reached, one summary is logged and the next deadline set. Starting at
     * tick 100 gives deadline 120; at tick 120 it reports and moves to 140.
     */
    private static void window(long tick) {
        if (markAggregateTick != Long.MIN_VALUE && tick >= markAggregateTick) {
            markAggregateTick = tick + MARK_AGGREGATE_TICKS;
            reportWindow();
            return;
        }
        // Start the window on first use, or restart it when the game time went backwards.
        if (markAggregateTick == Long.MIN_VALUE || markAggregateTick - tick > MARK_AGGREGATE_TICKS) {
            markAggregateTick = tick + MARK_AGGREGATE_TICKS;
        }
    }

    private static void reportMark(long tick, String key, boolean hit, long age,
                                   long gen, byte displayed, byte computed) {
        try {
            // The per-line budget resets on each new tick.
            if (tick != markLogTick) { markLogTick = tick; markLogLeft = MARK_LOG_BUDGET; }
            boolean changed = !hit && computed != displayed;
            // Hits are never logged per line. A miss whose answer changed is logged even with the
            // budget spent; other misses use the budget.
            if (!changed && (hit || markLogLeft <= 0)) return;
            // A changed miss still spends budget, so the counter can go below zero within a tick.
            if (!hit) markLogLeft--;
            FireControlCompat.LOGGER.info(
                    "iff cache: key={} hit={} ttl={} age={} gen={} answer={} prev={} size={}",
                    key, hit, MARK_TTL_TICKS, age < 0L ? "-" : age, gen, answerName(computed),
                    changed ? answerName(displayed) : "-", MARK_CACHE.size());
        } catch (Throwable ignored) {}
    }

    private static void reportWindow() {
        try {
            // A window with no lookups logs nothing and keeps its counters as they are.
            if (markHits == 0L && markMisses == 0L) return;
            FireControlCompat.LOGGER.info(
                    "iff cache: window={} hits={} misses={} keys={} pruned={} ttl={} gen={}",
                    MARK_AGGREGATE_TICKS, markHits, markMisses, MARK_CACHE.size(), markPruned,
                    MARK_TTL_TICKS, MARK_GENERATION.get());
            markHits = 0L; markMisses = 0L; markPruned = 0L;
        } catch (Throwable ignored) {}
    }

    private static void pruneMarks(String dim, long tick, long gen) {
        int removed = 0, size = MARK_CACHE.size();
        // Entries from older generations can never hit, so they go first.
        MARK_CACHE.entrySet().removeIf(e -> e.getValue() == null || e.getValue().gen() != gen);
        removed += size - MARK_CACHE.size();
        if (MARK_CACHE.size() > MARK_SOFT_LIMIT) {
            size = MARK_CACHE.size();
            // The TTL sweep only runs if dropping old generations was not enough.
            MARK_CACHE.entrySet().removeIf(e -> e.getValue() == null || tick < e.getValue().tick()
                    || tick - e.getValue().tick() > MARK_TTL_TICKS);
            removed += size - MARK_CACHE.size();
        }
        // Only the current dimension's oldest entries are evicted, down to the larger of the soft
        // limit and the size minus half this dimension's rows. With 3000 keys, 2400 of them here,
        // target = max(512, 3000 - 1200) = 1800.
        if (MARK_CACHE.size() > MARK_HARD_LIMIT) {
            String prefix = dim + "/";
            List<Map.Entry<String, Mark>> rows = new ArrayList<>();
            for (Map.Entry<String, Mark> e : MARK_CACHE.entrySet()) {
                if (e.getKey().startsWith(prefix) && e.getValue() != null) rows.add(e);
            }
            if (!rows.isEmpty()) {
                rows.sort((a, b) -> Long.compare(a.getValue().tick(), b.getValue().tick()));
                int target = Math.max(MARK_SOFT_LIMIT, MARK_CACHE.size() - rows.size() / 2);
                for (Map.Entry<String, Mark> e : rows) {
                    if (MARK_CACHE.size() <= target) break;
                    if (MARK_CACHE.remove(e.getKey()) != null) removed++;
                }
            }
        }
        markPruned += removed;
        if (removed > 0) FireControlCompat.LOGGER.info(
                "iff cache: sweep dimension={} removed={} keys={} gen={} ttl={}",
                dim, removed, MARK_CACHE.size(), gen, MARK_TTL_TICKS);
    }

    private static long lastExempt;

    private static void reportExempt(Level level, UUID contact, UUID structure) {
        long now = System.currentTimeMillis();
        // A zero timestamp lets the first call through.
        if (lastExempt != 0L && now - lastExempt < 1000L) return;
        lastExempt = now;
        UUID body = null;
        boolean present = false;
        try {
            ServerLevel server = serverLevelOf(level);
            if (server != null) {
                Entity exact = server.getEntity(contact);
                present = exact != null;
                body = IffOwnership.currentBody(server, exact);
            }
        } catch (Throwable ignored) {}
        FireControlCompat.LOGGER.info("iff exempt: a={} b={} same-body={} basis={}",
                contact, structure == null ? "-" : structure,
                structure != null && structure.equals(body), structure == null ? "none" : present ? "sublevel" : "remembered");
    }

    /**
     * Owner used for the cache key and the exempt log. An unloaded contact is its own id, a
     * non-missile has no owner, and a missile uses its sub-level, else its remembered one.
     */
    private static UUID markOwner(Level level, UUID contact) {
        try {
            Entity e = entityOf(level, contact);
            if (e == null) return contact;
            if (!TargetClassifier.isCompatMissile(e)) return null;
            UUID s = IffOwnership.subLevelOf(serverLevelOf(level), e);
            return s != null ? s : IffOwnership.remembered(serverLevelOf(level), contact);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String dimensionOf(Level level) {
        try { return level == null ? "-" : level.dimension().location().toString(); }
        catch (Throwable ignored) { return "-"; }
    }

    public static String answerName(byte value) {
        return value == 1 ? "friendly"
                : value == 2 ? "hostile" : value == 3 ? "unknown" : "none";
    }

    private static byte markCompute(Level level, UUID contact, Set<String> ownChannels) {
        Entity e = entityOf(level, contact);
        // True when no entity has this id; the contact id is then treated as the structure id
        // itself.
        boolean unresolved = e == null;
        UUID ownerId;
        if (unresolved) {
            ownerId = contact;
        } else {
            // Loaded entities that are not compat missiles are never marked.
            if (!TargetClassifier.isCompatMissile(e)) return 0;
            // The official ownership answer wins before the transponder fallback is consulted.
            if (officialFriendly(level, ownChannels, e)) return 1;
            ownerId = IffOwnership.subLevelOf(serverLevelOf(level), e);
        }
        // A missile with no current sub-level gets 0; markCompute does not use the remembered
        // owner.
        if (ownerId == null) return 0;
        Set<String> chans = channelsOfStructure(level, ownerId);
        // A structure with no channels is "unknown" when the contact was taken as a structure id,
        // but "none" for a missile.
        if (chans.isEmpty()) return unresolved ? (byte) 3 : (byte) 0;
        return shares(chans, ownChannels) ? (byte) 1 : (byte) 2;
    }

    /** Hide the rig's own / friendly-built missiles from its radar. */
    public static boolean hiddenFromRadar(Level level, StabilizerControllerBlockEntity.RadarContact rc, Set<String> ownChannels) {
        if (rc == null) return false;
        return friendly(level, rc.subLevelId(), ownChannels);
    }

    /** Same gate for a connected display's contact list. */
    public static boolean hiddenFromDisplayRadar(Level level, ConnectedDisplayBlockEntity.Contact contact, Set<String> ownChannels) {
        if (contact == null) return false;
        return friendly(level, contact.key() == null ? null : contact.key().id(), ownChannels);
    }

    /**
     * The lock-level gate. A threat is friendly to the caller's channels when it is a friendly missile
     * (owner = a sub-level answering those channels, or an official FireControl friend), OR its emitting
     * position belongs to a rig or structure answering those channels.
     */
    public static boolean friendlyThreat(Level level, RwrThreat threat, Set<String> callerChannels) {
        if (level == null || threat == null || callerChannels == null || callerChannels.isEmpty()) return false;
        // Missile threats need the entity loaded; an unloaded missile is never friendly.
        if (threat.type() == RwrThreat.Type.MSL) {
            Entity missile = entityOf(level, threat.id());
            if (missile == null) return false;
            if (officialFriendly(level, callerChannels, missile)) return true;
            UUID owner = IffOwnership.subLevelOf(serverLevelOf(level), missile);
            return owner != null && shares(channelsOfStructure(level, owner), callerChannels);
        }
        // Radar emitters: a stabilizer controller or a connected display at the emitting position.
        StabilizerControllerBlockEntity brain = RadarEmitters.at(level, threat.position());
        if (brain != null && shares(ownChannels(level, brain), callerChannels)) return true;
        ConnectedDisplayBlockEntity display = RadarEmitters.displayAt(level, threat.position());
        if (display != null && shares(ownChannels(level, display), callerChannels)) return true;
        // Otherwise fall back to the channels of the structure containing the emitting position.
        return shares(channelsOfStructure(level, structureAt(level, threat.position())), callerChannels);
    }

    // ===== helpers =====

    public static boolean shares(Set<String> a, Set<String> b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return false;
        for (String c : a) if (b.contains(c)) return true;
        return false;
    }

    /**
     * The structure containing a point, or null when there is none.
     */
    public static java.util.UUID structureAt(Level level, net.minecraft.world.phys.Vec3 point) {
        if (level == null || point == null) return null;
        // BlockPos.containing floors each coordinate to the block the point lies in.
        return subLevelAt(level, net.minecraft.core.BlockPos.containing(point));
    }

    /**
     * The sub-level containing a block position, or null when there is none or it was removed.
     * Never throws.
     */
    public static java.util.UUID subLevelAt(Level level, net.minecraft.core.BlockPos pos) {
        if (level == null || pos == null) return null;
        try {
            dev.ryanhcode.sable.sublevel.SubLevel sublevel = dev.ryanhcode.sable.Sable.HELPER.getContaining(level, pos);
            // A removed sub-level counts as none.
            return sublevel == null || sublevel.isRemoved() ? null : sublevel.getUniqueId();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The server instance of the level's dimension, else the level itself when it is a ServerLevel,
     * else null.
     */
    public static ServerLevel serverLevelOf(Level level) {
        if (level == null) return null;
        // The server's own instance for the dimension is preferred over the given level object.
        MinecraftServer server = level.getServer();
        if (server != null) {
            ServerLevel dim = server.getLevel(level.dimension());
            if (dim != null) return dim;
        }
        return level instanceof ServerLevel sl ? sl : null;
    }

    private static Set<String> rigChannels(Level level, Set<UUID> structures, List<BindingRef> bindings) {
        Set<String> out = new HashSet<>();
        try {
            if (structures != null && !structures.isEmpty())
                out.addAll(IffIdentification.channelsForStructure(level, structures));
        } catch (Throwable ignored) {}
        collectBound(level, bindings, out);
        // The result is immutable; an empty result is the shared empty set.
        return out.isEmpty() ? Set.of() : Set.copyOf(out);
    }

    /**
     * IFF transponder channels carried by a structure.
     * TTL-entry cached under the dimension-scoped structure key ({@link #CHANNEL_TTL_TICKS});
     * {@link #bump} drops the whole map. Never throws; on failure → empty.
     */
    private static Set<String> channelsOfStructure(Level level, UUID structureId) {
        if (level == null || structureId == null) return Set.of();
        long gameTime;
        try { gameTime = level.getGameTime(); } catch (Throwable ignored) { gameTime = Long.MIN_VALUE; }
        String key = null;
        if (gameTime != Long.MIN_VALUE) {
            key = dimensionOf(level) + "/" + structureId;
            Channels e = CHANNEL_CACHE.get(key);
            // Entries stamped after the current game time are ignored, so a time rewind
            // recomputes.
            if (e != null && gameTime >= e.tick() && gameTime - e.tick() <= CHANNEL_TTL_TICKS) return e.channels();
        }
        Set<String> fresh = Set.of();
        try {
            fresh = IffIdentification.channelsForStructure(level, Set.of(structureId));
        } catch (Throwable ignored) {}
        if (key != null) {
            // The sweep drops only expired entries, so the map can stay above 2048 when all
            // entries are fresh.
            if (CHANNEL_CACHE.size() > 2048) {
                final long t = gameTime;
                CHANNEL_CACHE.entrySet().removeIf(en -> {
                    Channels v = en.getValue();
                    return v == null || t < v.tick() || t - v.tick() > CHANNEL_TTL_TICKS;
                });
            }
            CHANNEL_CACHE.put(key, new Channels(gameTime, fresh));
        }
        return fresh;
    }
    private record Channels(long tick, Set<String> channels) {}

    private static void collectBound(Level level, List<BindingRef> bindings, Set<String> out) {
        if (bindings == null) return;
        for (BindingRef ref : bindings) {
            if (ref == null) continue;
            try {
                Object resolved = ref.resolve(level);
                // Bindings that do not resolve to a transponder, or resolve to a disabled one, add
                // nothing; one failing binding does not stop the rest.
                if (!(resolved instanceof IffTransponderBlockEntity t)) continue;
                if (!t.isEnabled()) continue;
                String ch = t.getChannel();
                // Null and empty channels are skipped, so they never match.
                if (ch != null && !ch.isEmpty()) out.add(ch);
            } catch (Throwable ignored) {}
        }
    }

    /** The player's active rig: the remote input controller, else the controller for the player's vehicle. */
    private static StabilizerControllerBlockEntity controlledBy(ServerPlayer player) {
        try {
            // The remote input controller takes precedence over the vehicle's controller.
            StabilizerControllerBlockEntity remoteController = RemoteControlTracker.findInputController(player);
            if (remoteController != null) return remoteController;
        } catch (Throwable ignored) {}
        try {
            return ControllerTracker.findForVehicle(player.level(), player.getVehicle());
        } catch (Throwable ignored) { return null; }
    }

    private static boolean officialFriendly(Level level, Set<String> ownChannels, Entity missile) {
        if (level == null || ownChannels == null || ownChannels.isEmpty() || missile == null) return false;
        try { return FireControlMissileOwnership.isFriendly(level, ownChannels, missile); } catch (Throwable ignored) { return false; }
    }

    private static boolean friendly(Level level, UUID contact, Set<String> ownChannels) {
        // Only "friendly" hides a contact; hostile, unknown and none all stay visible.
        return mark(level, contact, ownChannels) == 1;
    }

    /** True when the speed gate is enabled and the speed is below the configured gate speed. */
    private static boolean belowSpeedGate(Vec3 velocityPerTick) {
        if (!FireControlLeadSettings.speedGateEnabled()) return false;
        // Velocity per tick times 20 ticks per second.
        double blocksPerSecond = (velocityPerTick == null ? 0.0 : velocityPerTick.length()) * 20.0;
        return blocksPerSecond < FireControlLeadSettings.speedGateSpeed();
    }

    /** The entity with this id in the server level, or null. Never throws. */
    private static Entity entityOf(Level level, UUID id) {
        ServerLevel sl = serverLevelOf(level);
        if (sl == null || id == null) return null;
        // Lookups use the server instance of the level's dimension, so a level that yields no
        // ServerLevel finds nothing.
        try { return sl.getEntity(id); } catch (Throwable ignored) { return null; }
    }
}
