/*
 * Keeps, for each root world, a bounded log of recent sonar pulses. `rootLevel` maps a sub-level
 * to the level of its `SubLevelContainer`, so pulses from sub-levels go into the root's log and
 * are stamped with the root's game time. `record` appends under a lock on `PULSES` and trims to
 * the newest 768 entries. `recent` reads under the same lock, keeping pulses inside a tick window
 * and at most the newest `limit` of them. The `WeakHashMap` lets a world's log go once the world
 * itself is no longer referenced.
 */
package com.cytalix.firecontrolcompat.sonar;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 按根世界记下最近发出的声呐脉冲（位置、tick、种类、来源）。
 */
public final class SonarLog {

    private static final int MAX_PULSES = 768;

    public record Pulse(Vec3 position, long tick, SonarKind kind, Object owner) {}

    private static final Map<Level, Deque<Pulse>> PULSES = new WeakHashMap<>();

    private SonarLog() {
    }

    /** 记一次脉冲；每个世界只保留最近 MAX_PULSES 条。 */
    public static void record(Level level, Vec3 position, SonarKind kind, Object owner) {
        if (level == null || position == null || kind == null) return;
        Level world = rootLevel(level);
        long tick = gameTime(world);
        synchronized (PULSES) {
            Deque<Pulse> pulses = PULSES.computeIfAbsent(world, ignored -> new ArrayDeque<>());
            pulses.addLast(new Pulse(position, tick, kind, owner));
            while (pulses.size() > MAX_PULSES) pulses.removeFirst();
        }
    }

    /**
     * 最近 ticks 个 tick 内的脉冲，最多取最新的 limit 条。
     */
    public static List<Pulse> recent(Level level, int ticks, int limit) {
        Level world = rootLevel(level);
        long now = gameTime(world);
        // `Long.MIN_VALUE` marks a game time that could not be read, and the result is then empty.
        if (now == Long.MIN_VALUE) return List.of();
        List<Pulse> window = new ArrayList<>();
        synchronized (PULSES) {
            Deque<Pulse> pulses = PULSES.get(world);
            if (pulses == null) return List.of();
            for (Pulse pulse : pulses) {
                // The window is inclusive. With `ticks` = 20 and now = 100, pulses from tick 80
                // onward are kept, oldest first.
                if (now - pulse.tick() <= ticks) window.add(pulse);
            }
        }
        // Returns a copy of the newest `limit` entries. For example, with 10 in the window and
        // `limit` 3, entries 7 to 9 are kept.
        if (window.size() > limit) return new ArrayList<>(window.subList(window.size() - limit, window.size()));
        return window;
    }

    /** 子世界所属的根世界；取不到时返回原世界。 */
    public static Level rootLevel(Level level) {
        if (level == null) return null;
        try {
            Level root = SubLevelContainer.getContainer(level).getLevel();
            return root == null ? level : root;
        } catch (Throwable t) {
            return level;
        }
    }

    private static long gameTime(Level level) {
        try {
            return level == null ? Long.MIN_VALUE : level.getGameTime();
        } catch (Throwable t) {
            return Long.MIN_VALUE;
        }
    }
}
