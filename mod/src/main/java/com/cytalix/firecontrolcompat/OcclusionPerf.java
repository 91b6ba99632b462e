package com.cytalix.firecontrolcompat;

import java.util.Locale;

/**
 * Cheap rolling timing for the occlusion sweep, summarized once per window so a
 * slowdown is visible in the server log.
 */
public final class OcclusionPerf {
    /** Window between log lines. 100 server ticks = 5 s. */
    public static final int WINDOW_TICKS = 100;

    /**
     * Plain statics with no locking; every method below reads and writes them directly.
     */
    private static long windowStart = 0L;
    private static long windowCalls = 0L;
    private static long windowHits = 0L;
    private static long windowNanos = 0L;
    private static long windowMaxNanos = 0L;
    private static long windowSkippedCache = 0L;
    private static long windowSkippedRange = 0L;

    /** Lifetime totals, so /occlusion can show the running count between log lines. */
    private static long totalCalls = 0L;
    private static long totalHits = 0L;
    private static long totalSkippedCache = 0L;
    private static long totalSkippedRange = 0L;
    private static long lifetimeNanos = 0L;

    /** Most recently completed window's summary, held for `/occlusion`. */
    private static double lastAvgMicros = 0.0;
    private static long lastMaxMicros = 0L;
    private static long lastWindowCalls = 0L;
    private static long lastWindowHits = 0L;

    /** Accumulating sweep and the last completed sweep. */
    private static long sweepNanos = 0L;
    private static long sweepCalls = 0L;
    private static long lastSweepNanos = 0L;
    private static long lastSweepCalls = 0L;

    private OcclusionPerf() {
    }

    /** Record one timed visibility call and whether it hit. */
    public static void record(long nanos, boolean hit) {
        // A negative duration is still counted as a call but adds 0 ns, so the sums never shrink
        // and the max is unaffected.
        long safe = nanos < 0L ? 0L : nanos;
        windowCalls++;
        totalCalls++;
        windowNanos += safe;
        lifetimeNanos += safe;
        sweepNanos += safe;
        sweepCalls++;
        if (safe > windowMaxNanos) {
            windowMaxNanos = safe;
        }
        if (hit) {
            windowHits++;
            totalHits++;
        }
    }

    /** Count a call skipped by the cache. */
    public static void skipCache() {
        windowSkippedCache++;
        totalSkippedCache++;
    }

    /** Count a call skipped as out of range. */
    public static void skipRange() {
        windowSkippedRange++;
        totalSkippedRange++;
    }

    /**
     * Roll the sweep accumulator at the start of a fresh occlusion sweep, so /occlusion can
     * report how long the most recent sweep took.
     */
    public static void beginSweep() {
        // A sweep with no recorded calls leaves the previous sweep's figures in place.
        if (sweepCalls > 0L) {
            lastSweepNanos = sweepNanos;
            lastSweepCalls = sweepCalls;
        }
        sweepNanos = 0L;
        sweepCalls = 0L;
    }

    public static double lastSweepMicros() {
        // For example, 1,234,567 ns gives 1234.567 µs.
        return lastSweepNanos / 1000.0;
    }

    public static long lastSweepCalls() {
        return lastSweepCalls;
    }

    /**
     * Returns a log line if a {@link #WINDOW_TICKS}-tick window has elapsed, otherwise null.
     * Always advances the window start so the next call cleanly starts a fresh window.
     */
    public static String reportIfDue(long gameTime) {
        // Game ticks since the window start. With windowStart=100 and gameTime=250, 150 >= 100, so
        // the window is due. After reset() the start is 0, so the first call with gameTime >= 100
        // fires at once.
        if (gameTime - windowStart < WINDOW_TICKS) {
            return null;
        }
        long elapsedTicks = gameTime - windowStart;
        // The start jumps to gameTime rather than windowStart + WINDOW_TICKS, so a late call gives
        // one report and no catch-up; ticks= shows the real span.
        windowStart = gameTime;

        // Quiet window: nothing fired AND nothing skipped — skip the noise line so an idle
        // server doesn't spam logs every 5 s.
        if (windowCalls == 0L && windowSkippedCache == 0L && windowSkippedRange == 0L) {
            // The last* summary is left untouched, so `/occlusion` keeps showing the last active
            // window.
            resetWindow();
            return null;
        }

        // A skip-only window has zero calls and reports 0.0 rather than dividing by zero. For
        // example, 3 calls totalling 4,500 ns give 1.5 µs.
        double avgMicros = windowCalls == 0L ? 0.0 : (windowNanos / 1000.0) / windowCalls;
        // Integer division truncates: 1,999 ns gives 1 µs.
        long maxMicros = windowMaxNanos / 1000L;

        lastAvgMicros = avgMicros;
        lastMaxMicros = maxMicros;
        lastWindowCalls = windowCalls;
        lastWindowHits = windowHits;

        String line = String.format(Locale.ROOT,
            "occlusion perf: calls=%d hits=%d avg-us=%.1f max-us=%d skipped-cache=%d skipped-range=%d ticks=%d",
            windowCalls, windowHits, avgMicros, maxMicros,
            windowSkippedCache, windowSkippedRange, elapsedTicks);

        resetWindow();
        return line;
    }

    private static void resetWindow() {
        windowCalls = 0L;
        windowHits = 0L;
        windowNanos = 0L;
        windowMaxNanos = 0L;
        windowSkippedCache = 0L;
        windowSkippedRange = 0L;
    }

    public static long totalCalls() { return totalCalls; }
    public static long totalHits() { return totalHits; }
    public static long totalSkippedCache() { return totalSkippedCache; }
    public static long totalSkippedRange() { return totalSkippedRange; }
    public static double lastAvgMicros() { return lastAvgMicros; }
    public static long lastMaxMicros() { return lastMaxMicros; }
    public static long lastWindowCalls() { return lastWindowCalls; }
    public static long lastWindowHits() { return lastWindowHits; }

    public static double lifetimeAvgMicros() {
        // For example, 10 calls totalling 25,000 ns give 2.5 µs.
        return totalCalls == 0L ? 0.0 : (lifetimeNanos / 1000.0) / totalCalls;
    }

    /** Resets the window and the lifetime totals. */
    public static void reset() {
        windowStart = 0L;
        resetWindow();
        totalCalls = 0L;
        totalHits = 0L;
        totalSkippedCache = 0L;
        totalSkippedRange = 0L;
        lifetimeNanos = 0L;
        lastAvgMicros = 0.0;
        lastMaxMicros = 0L;
        lastWindowCalls = 0L;
        lastWindowHits = 0L;
        sweepNanos = 0L;
        sweepCalls = 0L;
        lastSweepNanos = 0L;
        lastSweepCalls = 0L;
    }
}
