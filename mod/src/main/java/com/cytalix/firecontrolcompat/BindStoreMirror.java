/*
 * Stores named sub-compounds inside an NBT payload under keys built from a fixed prefix, the store
 * name and a suffix, and logs their saves, loads and migrations. keyOf builds every key, and has,
 * copy, file and drop read, write or remove that entry. Each of these catches any Throwable and
 * returns false or null rather than throwing. Two process-wide concurrent sets are shared across
 * all calls: SEEN limits repeated load logging, and SWEPT records the stores passed to sweepDone
 * so that needsSweep then answers false.
 */
package com.cytalix.firecontrolcompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class BindStoreMirror {
    public static final String PREFIX = "firecontrolcompat:";
    public static final String SUFFIX = "_mirror";

    public static final String RADAR_NAME = "radar_name";
    public static final String TORPEDO_SETTINGS = "torpedo_settings";
    public static final String CONTROLLER_LEAD = "controller_lead";
    public static final String BEAM_LAUNCH_MODE = "beam_launch_mode";
    public static final String SPYGLASS_MARK = "spyglass_mark";

    private static final int SEEN_LIMIT = 512;

    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

    private static final Set<String> SWEPT = ConcurrentHashMap.newKeySet();

    private BindStoreMirror() {
    }

    /**
     * Example: store "radar_name" gives the key "firecontrolcompat:radar_name_mirror".
     */
    public static String keyOf(String store) {
        return PREFIX + store + SUFFIX;
    }

    public static boolean has(CompoundTag payload, String store) {
        if (payload == null) {
            return false;
        }
        try {
            return payload.contains(keyOf(store));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null for a null payload, a missing key or an empty compound, so callers cannot tell
     * a stored empty entry from no entry.
     */
    public static CompoundTag copy(CompoundTag payload, String store) {
        if (payload == null) {
            return null;
        }
        try {
            String key = keyOf(store);
            if (!payload.contains(key)) {
                return null;
            }
            CompoundTag c = payload.getCompound(key);
            return c.isEmpty() ? null : c;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean file(CompoundTag payload, String store, CompoundTag data, BlockPos pos) {
        return file(payload, store, data, pos, null);
    }

    public static boolean file(CompoundTag payload, String store, CompoundTag data, BlockPos pos, String detail) {
        if (payload == null || data == null) {
            return false;
        }
        try {
            // Storing a copy means later edits to the caller's data do not change the payload; the
            // save is logged only after put succeeds.
            payload.put(keyOf(store), data.copy());
            logSave(store, pos, data, detail);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true only when the key was present and removed; a null payload or absent key gives
     * false.
     */
    public static boolean drop(CompoundTag payload, String store) {
        if (payload == null) {
            return false;
        }
        try {
            String key = keyOf(store);
            if (!payload.contains(key)) {
                return false;
            }
            payload.remove(key);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void logSave(String store, BlockPos pos, CompoundTag data) {
        logSave(store, pos, data, null);
    }

    public static void logSave(String store, BlockPos pos, CompoundTag data, String detail) {
        try {
            if (detail == null || detail.isEmpty()) {
                FireControlCompat.LOGGER.info("bind-store: save store={} be={} keys={}",
                        store, describe(pos), describe(data));
            } else {
                FireControlCompat.LOGGER.info("bind-store: save store={} be={} keys={} {}",
                        store, describe(pos), describe(data), detail);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The dedupe key joins the store name and packed position, so the same position in two stores
     * is logged separately for each.
     */
    public static void logLoad(String store, BlockPos pos, boolean restored, boolean resolved) {
        try {
            // Unrestored loads are logged only once per store and position.
            boolean interesting = restored || firstTime("load:" + store + "@" + marker(pos));
            if (!interesting) {
                return;
            }
            FireControlCompat.LOGGER.info("bind-store: load store={} be={} restored={} resolved={}",
                    store, describe(pos), restored, resolved);
        } catch (Throwable ignored) {
        }
    }

    public static void logMigrateFromTable(String store, int count) {
        try {
            FireControlCompat.LOGGER.info("migrate saveddata->nbt store={} entries={}", store, count);
        } catch (Throwable ignored) {
        }
    }

    public static void logMigrateFromCopy(String store, int count) {
        try {
            FireControlCompat.LOGGER.info("migrate nbt->index store={} entries={}", store, count);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stays true for a store until sweepDone adds it, and nothing here clears SWEPT, so a store
     * reports needing a sweep only until it is marked; on an exception it answers false.
     */
    public static boolean needsSweep(String store) {
        try {
            return !SWEPT.contains(store);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void sweepDone(String store) {
        try {
            SWEPT.add(store);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keys are sorted so log lines do not depend on the tag's iteration order, e.g. keys {b, a}
     * print as "[a, b]".
     */
    private static String describe(CompoundTag data) {
        if (data == null || data.isEmpty()) {
            return "[]";
        }
        List<String> keys = new ArrayList<>(data.getAllKeys());
        Collections.sort(keys);
        return keys.toString();
    }

    private static String describe(BlockPos pos) {
        try {
            return pos == null ? "-" : pos.toShortString();
        } catch (Throwable ignored) {
            return "-";
        }
    }

    /**
     * The packed long is used for the dedupe key, while describe gives the readable short form for
     * the log text.
     */
    private static String marker(BlockPos pos) {
        try {
            return pos == null ? "-" : Long.toString(pos.asLong());
        } catch (Throwable ignored) {
            return "-";
        }
    }

    /**
     * SEEN.add returns false for a key already present; the set is cleared once it holds 513 keys,
     * after which earlier keys count as new and may be logged again.
     */
    private static boolean firstTime(String key) {
        try {
            // Keep the seen set bounded by resetting it once it grows past the limit.
            if (SEEN.size() > SEEN_LIMIT) {
                SEEN.clear();
            }
            return SEEN.add(key);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
