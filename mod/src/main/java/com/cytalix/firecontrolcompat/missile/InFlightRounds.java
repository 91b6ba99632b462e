/*
 * Keeps a server-side registry of live beam-riding missiles, keyed weakly by entity, recording the
 * game tick each was first tracked and which log keys it has already emitted. track adds a missile
 * once; ageTicks and guarded derive its age from that spawn tick against the entity's current
 * level time, and logOnce deduplicates log lines per missile. live sweeps the map, pruning removed
 * or dead missiles and returning only unmounted, unspent ones whose level resolves to the
 * requested root and that MathMissileMirror does not contain. The spent flag lives in the entity's
 * persistent data rather than in the map, so it outlasts untracking. Every map access locks on
 * LIVE.
 */
package com.cytalix.firecontrolcompat.missile;

import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class InFlightRounds {

    /**
     * Persistent-data boolean key written by markSpent; live skips any missile carrying it.
     */
    public static final String SPENT_KEY = "firecontrolcompat:intercept_spent";

    /**
     * Length in ticks of the post-spawn window that guarded reports.
     */
    public static final int GUARD_TICKS = 20;

    /**
     * Per-missile bookkeeping: spawnTick is fixed at first track, and logged collects the keys
     * logOnce has already let through.
     */
    private static final class Entry {
        private final long spawnTick;
        private final Set<String> logged = new HashSet<>();

        private Entry(long spawnTick) {
            this.spawnTick = spawnTick;
        }
    }

    /**
     * Weak keys let a missile that is no longer referenced elsewhere drop out without an untrack
     * call; the map itself is not thread-safe, so each access below locks on it.
     */
    private static final Map<BeamRidingMissileEntity, Entry> LIVE = new WeakHashMap<>();

    public static void track(Entity entity) {
        if (!(entity instanceof BeamRidingMissileEntity missile)) {
            return;
        }
        // Client-side copies are never tracked, so all ages and log keys refer to server game
        // time.
        if (missile.level() == null || missile.level().isClientSide()) {
            return;
        }
        synchronized (LIVE) {
            // Tracking an already present missile again keeps its original spawn tick and logged
            // keys instead of resetting them.
            if (!LIVE.containsKey(missile)) {
                LIVE.put(missile, new Entry(gameTime(missile)));
            }
        }
    }

    public static void untrack(Entity entity) {
        if (entity == null) {
            return;
        }
        synchronized (LIVE) {
            LIVE.remove(entity);
        }
    }

    /**
     * Returns -1 for non-missiles and for untracked missiles, which ageTicks turns into "no age".
     */
    public static long spawnTickOf(Entity entity) {
        if (!(entity instanceof BeamRidingMissileEntity missile)) {
            return -1L;
        }
        synchronized (LIVE) {
            Entry entry = LIVE.get(missile);
            return entry == null ? -1L : entry.spawnTick;
        }
    }

    public static int ageTicks(Entity entity) {
        long spawn = spawnTickOf(entity);
        if (spawn < 0L) {
            return -1;
        }
        // Age is measured against the entity's current level time: spawn 1000 and game time 1015
        // give 15. A negative difference, for example when gameTime falls back to 0, is clamped to
        // 0.
        long age = gameTime(entity) - spawn;
        if (age < 0L) {
            age = 0L;
        }
        // Saturates at Integer.MAX_VALUE instead of wrapping when the long age is too large for an
        // int.
        return (int) Math.min(Integer.MAX_VALUE, age);
    }

    /**
     * True only for tracked missiles aged 0 through 19 ticks; untracked ones report age -1 and are
     * never guarded.
     */
    public static boolean guarded(Entity entity) {
        int age = ageTicks(entity);
        return age >= 0 && age < GUARD_TICKS;
    }

    /**
     * Returns true when the caller should log. Non-missiles and null or empty keys always pass, a
     * tracked missile passes only the first time a key is seen, and an untracked missile never
     * passes.
     */
    public static boolean logOnce(Entity entity, String key) {
        if (!(entity instanceof BeamRidingMissileEntity missile) || key == null || key.isEmpty()) {
            return true;
        }
        synchronized (LIVE) {
            Entry entry = LIVE.get(missile);
            return entry != null && entry.logged.add(key);
        }
    }

    public static List<Entity> live(ServerLevel intendedDimension) {
        if (intendedDimension == null) {
            return List.of();
        }
        List<Entity> out = new ArrayList<>();
        synchronized (LIVE) {
            Iterator<BeamRidingMissileEntity> it = LIVE.keySet().iterator();
            while (it.hasNext()) {
                BeamRidingMissileEntity missile = it.next();
                // Pruning goes through the iterator, so stale entries are dropped during the scan
                // without a concurrent-modification error.
                if (missile == null || missile.isRemoved() || !missile.isAlive()) {
                    it.remove();
                    continue;
                }
                // Mounted or spent missiles stay tracked but are left out of the result.
                if (missile.firecontrolcompat$isMounted() || spent(missile)) {
                    continue;
                }
                if (!(missile.level() instanceof ServerLevel real)) {
                    continue;
                }
                // The comparison is by identity, so only missiles whose level resolves to exactly
                // this root instance are returned.
                if (MathIntercept.rootOf(real) != intendedDimension) {
                    continue;
                }
                if (MathMissileMirror.contains(missile)) {
                    continue;
                }
                out.add(missile);
            }
        }
        return out;
    }

    public static boolean spent(Entity entity) {
        if (entity == null) {
            return false;
        }
        try {
            // A missing key reads as false, and any failure reading persistent data also reports
            // not spent.
            return entity.getPersistentData().getBoolean(SPENT_KEY);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void markSpent(Entity entity) {
        if (entity == null) {
            return;
        }
        try {
            entity.getPersistentData().putBoolean(SPENT_KEY, true);
        } catch (Throwable ignored) {
        }
    }

    public static int size() {
        synchronized (LIVE) {
            return LIVE.size();
        }
    }

    /**
     * Falls back to 0 when the level is absent or the call throws, which gives a missile tracked
     * at that moment a spawn tick of 0.
     */
    private static long gameTime(Entity entity) {
        try {
            return entity.level() == null ? 0L : entity.level().getGameTime();
        } catch (Throwable ignored) {
            return 0L;
        }
    }
}
