/*
 * Tracks the game time of each launcher block's last shot, so callers can hold fire until a
 * kind-specific wait has passed. Launchers are keyed by dimension id plus packed block position.
 * noteFired and observeAmmo write the shared static maps, since and ready read them, log throttles
 * a status line, and forget clears all three entries for a key. A drop in the ammo count seen by
 * observeAmmo also counts as a shot. Entries leave the concurrent maps only through forget.
 */
package com.cytalix.firecontrolcompat;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * 每个防空发射车「上回发射后已过多少 tick」, 用来判断还要不要等。
 */
public final class AaFireCadence {

    /** 防空导弹的型别, 决定装药节奏 (间隔单位 tick, 20 tick = 1 秒)。 */
    public enum Kind {
        /** 普通防空导弹。 */
        NORMAL(20),
        /** 高速防空导弹。 */
        HIGH_SPEED(12),
        /** 重型防空导弹。 */
        HEAVY(50);

        /** 上次发射后多少 tick 以内不出下一发。 */
        public final int waitTicks;

        Kind(int waitTicks) {
            this.waitTicks = waitTicks;
        }
    }

    /** 发射器位置 → 上回发射的 gameTime。 */
    private static final Map<String, Long> LAST_FIRE = new ConcurrentHashMap<>();
    /** 发射器位置 → 上一次观测到的 AmmoCount。 */
    private static final Map<String, Integer> LAST_AMMO = new ConcurrentHashMap<>();
    /** 提示日志节流, 1 秒一条。 */
    private static final Map<String, Long> LAST_LOG = new ConcurrentHashMap<>();

    private AaFireCadence() {
    }

    /**
     * The key is "dimension/packedPos". A null level gives the "?" prefix, so equal positions in
     * different dimensions stay distinct. pos must not be null, because asLong is called on it.
     */
    public static String key(Level level, BlockPos pos) {
        final ResourceKey<Level> id = level == null ? null : level.dimension();
        return (id == null ? "?" : id.location().toString()) + "/" + pos.asLong();
    }

    /** 从产品线/名字判型别。 */
    public static Kind kindOf(boolean antiAirNormal, String missileName) {
        // The normal-line flag wins over any name.
        if (antiAirNormal) {
            return Kind.NORMAL;
        }
        // A null name becomes empty, matches no heavy marker and so yields HIGH_SPEED. Root-locale
        // lowercasing makes "HEAVY" match whatever the default locale is.
        final String s = missileName == null ? "" : missileName.toLowerCase(Locale.ROOT);
        if (s.contains("重") || s.contains("heavy") || s.contains("48n6") || s.contains("tanshe_heavy")) {
            return Kind.HEAVY;
        }
        return Kind.HIGH_SPEED;
    }

    /** 上次发射起过了多少 tick; 从没发过返回 {@link Long#MAX_VALUE}。 */
    public static long since(Level level, BlockPos pos) {
        final Long last = LAST_FIRE.get(key(level, pos));
        // A null level also reads as never fired, so ready returns true for it.
        if (last == null || level == null) {
            return Long.MAX_VALUE;
        }
        // A stored time later than the current game time reads as 0, not as a negative count.
        return Math.max(0L, level.getGameTime() - last);
    }

    public static boolean ready(Level level, BlockPos pos, Kind kind) {
        // Example: for HEAVY (50), a shot at gameTime 1000 gives since=49 at 1049, which is not
        // ready, and since=50 at 1050, which is ready. A launcher that never fired returns
        // MAX_VALUE and is always ready.
        return since(level, pos) >= kind.waitTicks;
    }

    public static void noteFired(Level level, BlockPos pos) {
        // With no level, nothing is recorded.
        if (level != null) {
            LAST_FIRE.put(key(level, pos), level.getGameTime());
        }
    }

    /**
     * 发现弹量下降就记一次发射, 这样外部触发的开火也能被记到节奏里。
     */
    public static void observeAmmo(Level level, BlockPos pos, int ammo) {
        final String key = key(level, pos);
        // put returns the previous value, so reading and updating happen in one step. The first
        // observation only seeds the baseline. Example: 34 then 33 notes a shot, while 33 then 40
        // (a reload) only moves the baseline.
        final Integer prev = LAST_AMMO.put(key, ammo);
        if (prev != null && ammo < prev) {
            noteFired(level, pos);
        }
    }

    /** 节流打一条冷却日志。返回这次有没有打印。 */
    public static boolean log(Level level, BlockPos pos, Kind kind, boolean fired) {
        final String key = key(level, pos);
        final Long last = LAST_LOG.get(key);
        final long now = System.currentTimeMillis();
        // The throttle is per launcher and uses wall-clock milliseconds, not ticks. A second call
        // inside 1000 ms prints nothing and returns false.
        if (last != null && now - last < 1000L) {
            return false;
        }
        // The timestamp is stored before printing, so the window starts at this call.
        LAST_LOG.put(key, now);
        final long since = since(level, pos);
        FireControlCompat.LOGGER.info("aa cooldown: launcher={} kind={} since={} wait={} fired={}",
                pos, kind.name().toLowerCase(Locale.ROOT),
                since == Long.MAX_VALUE ? "-" : Long.toString(since),
                kind.waitTicks, fired);
        return true;
    }

    /** 丢掉该发射器的全部状态。 */
    public static void forget(Level level, BlockPos pos) {
        final String key = key(level, pos);
        LAST_FIRE.remove(key);
        LAST_AMMO.remove(key);
        LAST_LOG.remove(key);
    }
}
