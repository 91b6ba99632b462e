/*
 * Sends an active sonar ping as a `SPLASH` game event and remembers each one sent, so a listener
 * can tell its own ping from other splashes. `ping` records the position in `OWN` before emitting,
 * so the record already exists when any listener calls `isOwn`. `isOwn` matches by level identity,
 * age and a tiny radius, and removes the record it matches. Both methods share `OWN` under its own
 * lock.
 */
package com.cytalix.firecontrolcompat.sonar;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/**
 * 主动声呐脉冲：以 {@link GameEvent#SPLASH} 发出，并记住自己发过的位置，以便收到时认出来。
 */
public final class SonarPulse {

    /** 最多记住的自家脉冲数、有效 tick 数和匹配半径。 */
    private static final int MAX_OWN = 64;
    /**
     * Age limit in ticks; with the 0.05 radius, a match needs a squared distance of at most
     * 0.0025.
     */
    private static final long OWN_TICKS = 4;
    private static final double OWN_RADIUS = 0.05;

    private record Own(Level level, double x, double y, double z, long tick) {}

    /**
     * Shared across all levels and capped at 64 entries, so under heavy pinging the oldest records
     * drop out unmatched.
     */
    private static final Deque<Own> OWN = new ArrayDeque<>();

    private SonarPulse() {
    }

    public static void ping(Level level, Vec3 at, BlockState state) {
        // Pings are only sent and remembered on the server side.
        if (level == null || at == null || level.isClientSide) return;
        try {
            remember(level, at);
            level.gameEvent(GameEvent.SPLASH, at, GameEvent.Context.of(state));
        } catch (Throwable t) {
        }
    }

    /**
     * 这个位置的事件是否是自己刚发出的脉冲；匹配上的记录会被移除。
     */
    public static boolean isOwn(Level level, Vec3 at) {
        if (level == null || at == null) return false;

        // A tick of -1 means the time could not be read, and the age check below is then skipped,
        // so matching relies on position alone.
        long tick = -1;
        try {
            tick = level.getGameTime();
        } catch (Throwable ignored) {
        }

        synchronized (OWN) {
            for (Iterator<Own> it = OWN.iterator(); it.hasNext(); ) {
                Own own = it.next();
                if (own.level() != level) continue;
                // A ping sent at tick 100 still matches at tick 104 but not at 105. An expired
                // record is skipped here but stays until the cap pushes it out.
                if (tick >= 0 && own.tick() >= 0 && tick - own.tick() > OWN_TICKS) continue;

                double dx = own.x() - at.x;
                double dy = own.y() - at.y;
                double dz = own.z() - at.z;
                if (dx * dx + dy * dy + dz * dz > OWN_RADIUS * OWN_RADIUS) continue;

                // Removing the match means one remembered ping can confirm at most one event.
                it.remove();
                return true;
            }
        }
        return false;
    }

    private static void remember(Level level, Vec3 at) {
        long tick = -1;
        try {
            tick = level.getGameTime();
        } catch (Throwable ignored) {
        }

        synchronized (OWN) {
            OWN.addLast(new Own(level, at.x, at.y, at.z, tick));
            while (OWN.size() > MAX_OWN) OWN.removeFirst();
        }
    }
}
