// Stand-in for the fire-control mod's DriveByWireCompat: the named drive-by-wire signals at a block, kept in memory
// (setSignal plays the part of a remote sending them).
package com.hooya.stabilizedturret.content.controller;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class DriveByWireCompat {
    private static final Map<Level, Map<BlockPos, Map<String, Integer>>> SIGNALS = new WeakHashMap<>();

    private DriveByWireCompat() {
    }

    public static boolean isAvailable() {
        return true;
    }

    /** Whether a remote of that kind can send the named signal. */
    public static boolean accepts(RemoteControllerCompat.Type type, String key) {
        return type != null && key != null && !key.isBlank();
    }

    public static String displayTranslationKey(RemoteControllerCompat.Type type, String key) {
        return "drive_by_wire.signal." + key;
    }

    /** The signals arriving at the block, by name. */
    public static Map<String, Integer> signals(Level level, BlockPos pos) {
        return Map.copyOf(SIGNALS.getOrDefault(level, Map.of()).getOrDefault(pos, Map.of()));
    }

    public static int signal(Map<String, Integer> signals, String key) {
        return signals == null ? 0 : signals.getOrDefault(key, 0);
    }

    public static void setSignal(Level level, BlockPos pos, String key, int strength) {
        SIGNALS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(pos.immutable(), p -> new HashMap<>())
            .put(key, strength);
    }
}
