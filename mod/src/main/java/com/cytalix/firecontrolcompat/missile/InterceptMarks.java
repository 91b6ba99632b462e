/*
 * Remembers recent intercept positions for each server level in a bounded queue of at most
 * MAX_PER_LEVEL marks. It returns only the marks no older than KEEP_TICKS, measured against the
 * level's current game time. The outer map is a synchronized weak map, so levels no longer
 * referenced elsewhere can drop out, and each deque is locked on itself while it is added to or
 * read. clear drops a level's whole history.
 */
package com.cytalix.firecontrolcompat.missile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class InterceptMarks {

    public static final int KEEP_TICKS = 100;

    public static final int MAX_PER_LEVEL = 16;

    public record Mark(Vec3 position, long tick) {
    }

    /**
     * The synchronized wrapper covers only map operations; iterating or changing a deque needs
     * that deque's own lock, as both methods below take.
     */
    private static final Map<ServerLevel, Deque<Mark>> MARKS = Collections.synchronizedMap(new WeakHashMap<>());

    private InterceptMarks() {
    }

    public static void remember(ServerLevel level, Vec3 position, long tick) {
        if (level == null || position == null) {
            return;
        }
        try {
            // Each level's deque is created on first use.
            Deque<Mark> deque = MARKS.computeIfAbsent(level, key -> new ArrayDeque<>());
            synchronized (deque) {
                deque.addLast(new Mark(position, tick));
                // The oldest marks are evicted first, so a seventeenth mark pushes out the first
                // one.
                while (deque.size() > MAX_PER_LEVEL) {
                    deque.removeFirst();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static List<Mark> recent(ServerLevel level) {
        if (level == null) {
            return List.of();
        }
        Deque<Mark> deque = MARKS.get(level);
        if (deque == null || deque.isEmpty()) {
            return List.of();
        }
        long now = level.getGameTime();
        List<Mark> out = new ArrayList<>();
        synchronized (deque) {
            for (Mark mark : deque) {
                // Inclusive cutoff: at tick 1000 a mark from tick 900 is kept and one from tick
                // 899 is not. Expired marks are only filtered out here and stay in the deque until
                // newer marks push them out.
                if (now - mark.tick() <= KEEP_TICKS) {
                    out.add(mark);
                }
            }
        }
        return out;
    }

    public static void clear(ServerLevel level) {
        if (level != null) {
            MARKS.remove(level);
        }
    }
}
