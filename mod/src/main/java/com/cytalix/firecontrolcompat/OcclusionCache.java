/*
 * Caches positive line-of-sight results between an origin and a target, quantised to 4-block cells
 * per axis and keyed by dimension hash. rememberClear stores an expiry of the caller's
 * currentGeneration plus TTL_TICKS. isClear answers true until a later currentGeneration passes
 * that expiry. All map access locks on CLEAR.
 */
package com.cytalix.firecontrolcompat;

import java.util.HashMap;
import java.util.Map;

public final class OcclusionCache {
    /**
     * Stored at 10 gives expiry 12: isClear is true for 10 to 12, then false and the entry is
     * removed at 13.
     */
    public static final int TTL_TICKS = 2;
    /** Spatial grid: 4-blocks per cell. */
    private static final int CELL_SHIFT = 2;
    public static final int CELL_BLOCKS = 1 << CELL_SHIFT;
    /**
     * Reaching the cap empties the whole map before the next insert.
     */
    private static final int MAX_ENTRIES = 8192;


    /**
     * generation is the static field at key creation, so after invalidate or reset older entries
     * stop matching.
     */
    private record Key(int dim, int ox, int oy, int oz, int tx, int ty, int tz, long generation) {
    }

    private static final Map<Key, Long> CLEAR = new HashMap<>();
    /**
     * volatile so generation() reads the latest value without the lock; every write happens under
     * it.
     */
    private static volatile long generation = 1L;

    private OcclusionCache() {
    }

    /** Current cache generation; bumped by {@link #invalidate()}, reset to 1 by {@link #reset()}. */
    public static long generation() { return generation; }

    public static void invalidate() {
        synchronized (CLEAR) {
            CLEAR.clear();
            generation++;
        }
    }

    public static int size() {
        synchronized (CLEAR) {
            return CLEAR.size();
        }
    }

    public static boolean isClear(String dim, double ox, double oy, double oz,
                                  double tx, double ty, double tz, long currentGeneration) {
        Key k = key(dim, ox, oy, oz, tx, ty, tz);
        synchronized (CLEAR) {
            Long expiry = CLEAR.get(k);
            // Only clear paths are stored, so a miss reports false.
            if (expiry == null) return false;
            if (currentGeneration > expiry) {
                CLEAR.remove(k);
                return false;
            }
            return true;
        }
    }


    public static void rememberClear(String dim, double ox, double oy, double oz,
                                     double tx, double ty, double tz, long currentGeneration) {
        Key k = key(dim, ox, oy, oz, tx, ty, tz);
        synchronized (CLEAR) {
            if (CLEAR.size() >= MAX_ENTRIES) CLEAR.clear();
            CLEAR.put(k, currentGeneration + TTL_TICKS);
        }
    }

    private static Key key(String dim, double ox, double oy, double oz,
                           double tx, double ty, double tz) {
        // A null dimension maps to 0; names with equal hash codes share entries.
        return new Key(dim == null ? 0 : dim.hashCode(),
            cell(ox), cell(oy), cell(oz), cell(tx), cell(ty), cell(tz), generation);
    }

    private static int cell(double v) {
        // NaN and infinities share one sentinel cell instead of going through the cast.
        if (!Double.isFinite(v)) return Integer.MIN_VALUE;
        // Floor before the shift keeps negatives right: -1.5 floors to -1, and -1 >> 2 is -1, so
        // blocks -4 to -1 share cell -1, while 5.0 gives cell 1.
        return (int) Math.floor(v) >> CELL_SHIFT;
    }

    public static void reset() {
        synchronized (CLEAR) {
            CLEAR.clear();
            generation = 1L;
        }
    }
}
