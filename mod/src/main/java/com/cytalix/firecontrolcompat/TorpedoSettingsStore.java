/*
 * Persists per-controller torpedo settings (depth-hold flag, depth and activation distance) as
 * saved data keyed by RadarNameStore.keyOf, and mirrors each entry into the controller block
 * entity's persistent data through BindStoreMirror. Reads consult the table first, copy an entry
 * into a controller that lacks a mirror, and rebuild a missing table entry from the controller's
 * mirror. A sweep copies table entries onto loaded controllers that have no mirror, and it keeps
 * running on later reads until a pass sees at least one loaded controller. Depth and activation
 * values are clamped on load, on set and when read back from a mirror, and failures fall back to
 * the configured defaults from plain().
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;

public final class TorpedoSettingsStore extends SavedData {

    /**
     * Name under which store() registers this data in the level's data storage.
     */
    public static final String DATA_ID = "firecontrolcompat_torpedo_settings";

    /**
     * Section name given to BindStoreMirror both for mirror writes and for tracking whether a
     * sweep is still pending.
     */
    private static final String STORE = "torpedo_settings";

    private static final String MIRROR_HOLD = "hold";

    private static final String MIRROR_DEPTH = "depth";

    private static final String MIRROR_ACTIVATION = "activation";

    /**
     * Keyed by RadarNameStore.keyOf(level, controller); the one table read by of and written by
     * set and rebuilt.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    /**
     * Each child of "settings" becomes one entry; a missing field reads as false or 0.0 and the
     * numbers are then clamped.
     */
    public static TorpedoSettingsStore load(final CompoundTag tag, final HolderLookup.Provider provider) {
        final TorpedoSettingsStore store = new TorpedoSettingsStore();
        final CompoundTag settings = tag.getCompound("settings");
        for (final String key : settings.getAllKeys()) {
            final CompoundTag entry = settings.getCompound(key);
            store.entries.put(key, new Entry(
                    entry.getBoolean("hold"),
                    FireControlLeadSettings.clampTorpedoDepth(entry.getDouble("depth")),
                    FireControlLeadSettings.clampTorpedoActivation(entry.getDouble("activation"))));
        }
        return store;
    }

    public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider provider) {
        final CompoundTag settings = new CompoundTag();
        this.entries.forEach((key, entry) -> {
            final CompoundTag child = new CompoundTag();
            child.putBoolean("hold", entry.holdDepth());
            child.putDouble("depth", entry.depth());
            child.putDouble("activation", entry.activation());
            settings.put(key, child);
        });
        tag.put("settings", settings);
        return tag;
    }

    /**
     * Order: run any pending sweep, look the key up in the table, and otherwise rebuild from the
     * controller's mirror; a null controller or any error yields defaults.
     */
    public static Entry of(final Level level, final StabilizerControllerBlockEntity controller) {
        if (controller == null) {
            return plain();
        }
        try {
            sweep(level);
            final String key = RadarNameStore.keyOf(level, controller);
            final Entry entry = table(level).get(key);
            if (entry != null) {
                // mirror runs only when the controller has no mirror yet, and migrated is true
                // only if that write succeeded.
                final boolean migrated = !hasMirror(controller) && mirror(controller, entry);
                BindStoreMirror.logLoad(STORE, controller.getBlockPos(), migrated, true);
                if (migrated) {
                    BindStoreMirror.logMigrateFromTable(STORE, 1);
                }
                return entry;
            }
            return rebuilt(level, controller, key);
        } catch (final Throwable ignored) {
            return plain();
        }
    }

    /**
     * Restores a table entry lost from saved data using the copy held on the controller, marking
     * the store dirty; it needs a server level and returns defaults without one.
     */
    private static Entry rebuilt(final Level level, final StabilizerControllerBlockEntity controller, final String key) {
        final Entry copy = mirrored(controller);
        if (copy == null) {
            return plain();
        }
        try {
            final ServerLevel serverLevel = IffRadar.serverLevelOf(level);
            if (serverLevel == null) {
                return plain();
            }
            final TorpedoSettingsStore store = store(serverLevel);
            store.entries.put(key, copy);
            store.setDirty();
            BindStoreMirror.logLoad(STORE, controller.getBlockPos(), true, true);
            BindStoreMirror.logMigrateFromCopy(STORE, 1);
            return copy;
        } catch (final Throwable ignored) {
            return plain();
        }
    }

    /**
     * A null settings value removes the mirror section, calling setChanged only when something was
     * removed, and still reports true; false means BindStoreMirror.file declined the write or
     * something threw.
     */
    public static boolean mirror(final BlockEntity controller, final Entry settings) {
        if (controller == null) {
            return false;
        }
        try {
            final CompoundTag persistent = controller.getPersistentData();
            if (settings == null) {
                if (BindStoreMirror.drop(persistent, STORE)) {
                    controller.setChanged();
                }
                return true;
            }
            final CompoundTag copy = new CompoundTag();
            copy.putBoolean(MIRROR_HOLD, settings.holdDepth());
            copy.putDouble(MIRROR_DEPTH, settings.depth());
            copy.putDouble(MIRROR_ACTIVATION, settings.activation());
            if (!BindStoreMirror.file(persistent, STORE, copy, controller.getBlockPos())) {
                return false;
            }
            controller.setChanged();
            return true;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Without a stored depth the mirror is treated as absent; the values read back are clamped
     * like table entries.
     */
    public static Entry mirrored(final BlockEntity controller) {
        if (controller == null) {
            return null;
        }
        try {
            final CompoundTag copy = BindStoreMirror.copy(controller.getPersistentData(), STORE);
            if (copy == null || !copy.contains(MIRROR_DEPTH)) {
                return null;
            }
            return new Entry(
                    copy.getBoolean(MIRROR_HOLD),
                    FireControlLeadSettings.clampTorpedoDepth(copy.getDouble(MIRROR_DEPTH)),
                    FireControlLeadSettings.clampTorpedoActivation(copy.getDouble(MIRROR_ACTIVATION)));
        } catch (final Throwable ignored) {
            return null;
        }
    }

    private static boolean hasMirror(final BlockEntity controller) {
        try {
            return controller != null && BindStoreMirror.has(controller.getPersistentData(), STORE);
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * The sweep is marked done only after a pass that saw at least one loaded controller, so an
     * early call made before any controller is loaded leaves it pending; a failure on one
     * controller skips that controller only.
     */
    private static void sweep(final Level level) {
        if (!BindStoreMirror.needsSweep(STORE)) {
            return;
        }
        try {
            final ServerLevel serverLevel = IffRadar.serverLevelOf(level);
            if (serverLevel == null) {
                return;
            }
            int loaded = 0;
            int migrated = 0;
            final TorpedoSettingsStore store = store(serverLevel);
            for (final StabilizerControllerBlockEntity controller
                    : (List<StabilizerControllerBlockEntity>) (List) ControllerTracker.loadedControllers()) {
                if (controller == null || controller.isRemoved()) {
                    continue;
                }
                loaded++;
                try {
                    // Keys use the controller's own level when it has one, and the server level
                    // otherwise.
                    final Level owner = controller.getLevel() == null ? serverLevel : controller.getLevel();
                    final Entry entry = store.entries.get(RadarNameStore.keyOf(owner, controller));
                    if (entry != null && !hasMirror(controller) && mirror(controller, entry)) {
                        migrated++;
                    }
                } catch (final Throwable ignored) {
                }
            }
            if (loaded > 0) {
                BindStoreMirror.sweepDone(STORE);
            }
            if (migrated > 0) {
                BindStoreMirror.logMigrateFromTable(STORE, migrated);
            }
        } catch (final Throwable ignored) {
        }
    }

    public record Entry(boolean holdDepth, double depth, double activation) {
    }

    /**
     * Defaults used whenever no stored entry exists or a lookup fails.
     */
    public static Entry plain() {
        return new Entry(
                FireControlLeadSettings.torpedoHoldDepth(),
                FireControlLeadSettings.torpedoDepth(),
                FireControlLeadSettings.torpedoActivationDistance());
    }

    /**
     * The controller is located through ControllerTracker from the player, the clicked position
     * and the UUID; the table key uses the player's server level, and true is returned once the
     * table is updated, whatever mirror returns.
     */
    public static boolean set(final ServerPlayer player, final BlockPos clicked, final UUID key,
            final boolean holdDepth, final double depth, final double activation) {
        if (player == null || clicked == null) {
            return false;
        }
        final StabilizerControllerBlockEntity controller = ControllerTracker.findLoadedForSettings(player, clicked, key);
        if (controller == null) {
            return false;
        }
        final ServerLevel level = player.serverLevel();
        final TorpedoSettingsStore store = store(level);
        final Entry entry = new Entry(
                holdDepth,
                FireControlLeadSettings.clampTorpedoDepth(depth),
                FireControlLeadSettings.clampTorpedoActivation(activation));
        store.entries.put(RadarNameStore.keyOf(level, controller), entry);
        mirror(controller, entry);
        store.setDirty();
        return true;
    }

    /**
     * Off the server this yields an immutable empty map, so it is read-only.
     */
    private static Map<String, Entry> table(final Level level) {
        final TorpedoSettingsStore store = storeOf(level);
        return store == null ? Map.of() : store.entries;
    }

    private static TorpedoSettingsStore storeOf(final Level level) {
        final ServerLevel serverLevel = IffRadar.serverLevelOf(level);
        return serverLevel == null ? null : store(serverLevel);
    }

    /**
     * Uses overworld storage whenever a server exists, so every dimension shares one table; the
     * factory passes no data-fix type.
     */
    private static TorpedoSettingsStore store(final ServerLevel level) {
        final MinecraftServer server = level.getServer();
        return (server == null ? level : server.overworld()).getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        TorpedoSettingsStore::new,
                        TorpedoSettingsStore::load,
                        null),
                DATA_ID);
    }
}
