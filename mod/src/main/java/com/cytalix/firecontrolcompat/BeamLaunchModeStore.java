/*
 * Keeps track of which stabilizer controllers are in vertical beam launch mode. Each controller is
 * keyed by RadarNameStore.keyOf in a SavedData table on the overworld, and each vertical flag is
 * also copied into the controller block entity's persistent data under the "beam_launch_mode"
 * mirror. Reads go through isVertical, which first runs a one-time sweep that seeds mirrors from
 * the table, then checks the table, then rebuilds a missing table entry from a true mirror.
 * setMode writes both copies, and sendStatus sends the resolved flag to one player. Exceptions in
 * lookups are swallowed and read as not vertical.
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.network.BeamLaunchModeSyncPayload;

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
import net.neoforged.neoforge.network.PacketDistributor;

public final class BeamLaunchModeStore extends SavedData {
    /** Storage key */
    public static final String DATA_ID = "firecontrolcompat_beam_launch_modes";
    /** BindStoreMirror name */
    private static final String STORE = "beam_launch_mode";

    /**
     * Boolean key inside the mirrored compound that BindStoreMirror files on the block entity.
     */
    private static final String MIRROR_VERTICAL = "vertical";

    /** Controller keys that are in vertical launch mode. */
    private final Map<String, Boolean> vertical = new HashMap<>();

    public BeamLaunchModeStore() {
    }

    /**
     * Restores only keys whose stored boolean is true, so false entries are dropped on load; a
     * missing "vertical" compound yields an empty table.
     */
    public static BeamLaunchModeStore load(CompoundTag tag, HolderLookup.Provider registries) {
        BeamLaunchModeStore store = new BeamLaunchModeStore();
        CompoundTag vertical = tag.getCompound("vertical");
        for (String key : vertical.getAllKeys()) {
            if (vertical.getBoolean(key)) {
                store.vertical.put(key, Boolean.TRUE);
            }
        }
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag vertical = new CompoundTag();
        // Writes every entry; the map only ever receives TRUE values, since disabling removes the
        // key instead.
        this.vertical.forEach(vertical::putBoolean);
        tag.put("vertical", vertical);
        return tag;
    }

    /**
     * Returns whether this controller is in vertical launch mode. Runs the
     * one-time mirror sweep, checks the SavedData table, and otherwise falls
     * back to the mirror stored on the block entity.
     */
    public static boolean isVertical(Level level, StabilizerControllerBlockEntity controller) {
        if (controller == null) {
            return false;
        }
        try {
            sweep(level);
            String key = RadarNameStore.keyOf(level, controller);
            if (Boolean.TRUE.equals(table(level).get(key))) {
                // Short-circuits so the mirror is written only when none exists yet; mirrored is
                // true only when a new copy was actually filed, which is then logged as one
                // migration from the table.
                boolean mirrored = !hasMirror(controller) && mirror(controller, true);
                BindStoreMirror.logLoad(STORE, controller.getBlockPos(), mirrored, true);
                if (mirrored) {
                    BindStoreMirror.logMigrateFromTable(STORE, 1);
                }
                return true;
            }
            // Not in the table, so the block-entity mirror decides and may restore the table
            // entry.
            return rebuilt(level, controller, key);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only a mirror holding true restores anything; a null or false mirror means not vertical.
     */
    private static boolean rebuilt(Level level, StabilizerControllerBlockEntity controller, String key) {
        Boolean mirrored = mirrored(controller);
        if (!Boolean.TRUE.equals(mirrored)) {
            return false;
        }
        try {
            ServerLevel server = IffRadar.serverLevelOf(level);
            if (server == null) {
                return false;
            }
            BeamLaunchModeStore store = store(server);
            // Copies the block-entity flag back into the table so later calls find it there.
            store.vertical.put(key, Boolean.TRUE);
            store.setDirty();
            BindStoreMirror.logLoad(STORE, controller.getBlockPos(), true, true);
            BindStoreMirror.logMigrateFromCopy(STORE, 1);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Records (or clears) the vertical-launch mirror on the controller block
     * entity. Returns whether the write succeeded.
     */
    public static boolean mirror(BlockEntity controller, boolean vertical) {
        if (controller == null) {
            return false;
        }
        try {
            CompoundTag root = controller.getPersistentData();
            if (!vertical) {
                boolean dropped = BindStoreMirror.drop(root, STORE);
                if (dropped) {
                    controller.setChanged();
                }
                return true;
            }
            CompoundTag state = new CompoundTag();
            state.putBoolean(MIRROR_VERTICAL, true);
            if (!BindStoreMirror.file(root, STORE, state, controller.getBlockPos())) {
                return false;
            }
            controller.setChanged();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Reads the mirrored vertical flag from the block entity, or null if there is none. */
    public static Boolean mirrored(BlockEntity controller) {
        if (controller == null) {
            return null;
        }
        try {
            // A mirror that exists but lacks the flag reads as false, because getBoolean defaults
            // to false.
            CompoundTag state = BindStoreMirror.copy(controller.getPersistentData(), STORE);
            if (state == null) {
                return null;
            }
            return state.getBoolean(MIRROR_VERTICAL);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean hasMirror(BlockEntity controller) {
        try {
            return controller != null && BindStoreMirror.has(controller.getPersistentData(), STORE);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * One guarded tracked-controller sweep seeds the mirror for vertical
     * entries still present only in the SavedData.
     */
    private static void sweep(Level level) {
        // BindStoreMirror decides whether the sweep is still pending for this store, so the scan
        // runs at most until it is marked done.
        if (!BindStoreMirror.needsSweep(STORE)) {
            return;
        }
        try {
            ServerLevel server = IffRadar.serverLevelOf(level);
            if (server == null) {
                return;
            }
            int loaded = 0;
            int migrated = 0;
            BeamLaunchModeStore store = store(server);
            for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
                if (controller == null || controller.isRemoved()) {
                    continue;
                }
                loaded++;
                // The per-controller catch lets one failing controller be skipped without ending
                // the scan of the rest.
                try {
                    // Controllers with no level are keyed against the server level instead.
                    Level controllerLevel = controller.getLevel() == null ? server : controller.getLevel();
                    if (Boolean.TRUE.equals(store.vertical.get(RadarNameStore.keyOf(controllerLevel, controller)))
                            && !hasMirror(controller) && mirror(controller, true)) {
                        migrated++;
                    }
                } catch (Throwable ignored) {
                }
            }
            // The sweep is marked done only if at least one live controller was seen, so a call
            // made before any controller is loaded lets a later call retry.
            if (loaded > 0) {
                BindStoreMirror.sweepDone(STORE);
            }
            if (migrated > 0) {
                BindStoreMirror.logMigrateFromTable(STORE, migrated);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Launchers with no bound loaded controller fall back to the global setting from
     * FireControlLeadSettings.
     */
    public static boolean isVerticalForLauncher(Level level, BlockPos launcher) {
        StabilizerControllerBlockEntity controller = controllerForLauncher(level, launcher);
        if (controller == null) {
            return FireControlLeadSettings.beamVerticalLaunch();
        }
        return isVertical(level, controller);
    }

    /** Finds the loaded controller bound to the given launcher position, or null. */
    public static StabilizerControllerBlockEntity controllerForLauncher(Level level, BlockPos launcher) {
        if (level == null || launcher == null) {
            return null;
        }
        try {
            // Linear scan over loaded controllers in the same dimension; the first controller that
            // binds the launcher wins, and AA launchers are checked before missile launchers.
            for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
                if (controller == null || controller.isRemoved()) {
                    continue;
                }
                Level controllerLevel = controller.getLevel();
                if (controllerLevel == null || !controllerLevel.dimension().equals(level.dimension())) {
                    continue;
                }
                if (bound(controller.getAaMissileLaunchers(), launcher) || bound(controller.getMissileLaunchers(), launcher)) {
                    return controller;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Null lists and null entries are skipped, and matching is by position equality only.
     */
    private static boolean bound(List<BindingRef> refs, BlockPos launcher) {
        if (refs == null) {
            return false;
        }
        for (BindingRef ref : refs) {
            if (ref != null && launcher.equals(ref.pos())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the vertical mode for the loaded controller at {@code pos}.
     */
    public static boolean setMode(ServerPlayer player, BlockPos pos, UUID controllerId, boolean vertical) {
        if (player == null || pos == null) {
            return false;
        }
        // The controller is found by player, position and id; if none is loaded, nothing is
        // stored.
        StabilizerControllerBlockEntity controller = ControllerTracker.findLoadedForSettings(player, pos, controllerId);
        if (controller == null) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        BeamLaunchModeStore store = store(level);
        String key = RadarNameStore.keyOf(level, controller);
        // Turning vertical off removes the key rather than storing false, which keeps the table
        // holding only TRUE values.
        if (vertical) {
            store.vertical.put(key, Boolean.TRUE);
        } else {
            store.vertical.remove(key);
        }
        // The mirror result is ignored, so the table is still updated and true is returned even if
        // the block-entity write fails.
        mirror(controller, vertical);
        store.setDirty();
        return true;
    }

    // ==================== Network sync ====================

    public static void sendStatus(ServerPlayer player, ServerLevel level, BlockPos pos, UUID controllerId) {
        if (player == null || level == null || pos == null) {
            return;
        }
        // A null controller makes isVertical return false, so the player is sent false in that
        // case.
        StabilizerControllerBlockEntity controller = ControllerTracker.findLoadedForSettings(player, pos, controllerId);
        PacketDistributor.sendToPlayer(player,
                new BeamLaunchModeSyncPayload(isVertical(level, controller)));
    }

    // ==================== Storage helpers ====================

    /** The vertical-launch table, or an empty map when no server level is available. */
    private static Map<String, Boolean> table(Level level) {
        // Map.of() is an immutable empty map, so callers must only read from it.
        BeamLaunchModeStore store = storeOf(level);
        return store == null ? Map.of() : store.vertical;
    }

    private static BeamLaunchModeStore storeOf(Level level) {
        ServerLevel server = IffRadar.serverLevelOf(level);
        return server == null ? null : store(server);
    }

    /**
     * The store always lives on the overworld, so controllers in every dimension share one table;
     * the given level is used only when it has no server.
     */
    private static BeamLaunchModeStore store(ServerLevel level) {
        MinecraftServer server = level.getServer();
        ServerLevel overworld = server == null ? level : server.overworld();
        // computeIfAbsent loads the saved table through load or, when none exists, creates an
        // empty store with the no-arg constructor; the data fix type is passed as null.
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        BeamLaunchModeStore::new,
                        BeamLaunchModeStore::load,
                        null),
                DATA_ID);
    }
}
