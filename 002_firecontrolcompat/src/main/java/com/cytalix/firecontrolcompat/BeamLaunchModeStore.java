/*
 * Keeps a per-controller on/off flag for vertical beam launch in world saved data, and answers it
 * either for a controller or for a launcher position. Players change the flag through setMode,
 * which finds the controller they are configuring, writes or removes its key and marks the data
 * dirty. sendStatus reads the same flag back and sends it to that player. Launcher lookups scan
 * loaded controllers for one bound to the position, and fall back to the global setting when none
 * is found. Every read goes through store, which keeps one table in the overworld's data storage.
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
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

/** 按控制器保存的光束竖直发射模式。 */
public final class BeamLaunchModeStore extends SavedData {
    public static final String DATA_ID = "firecontrolcompat_beam_launch_modes";

    /**
     * Keyed by RadarNameStore.keyOf of a controller. Only true is ever stored, so a missing key
     * means not vertical and the saved tag holds only enabled controllers.
     */
    private final Map<String, Boolean> vertical = new HashMap<>();

    public static BeamLaunchModeStore load(CompoundTag tag, HolderLookup.Provider lookup) {
        BeamLaunchModeStore data = new BeamLaunchModeStore();
        CompoundTag values = tag.getCompound("vertical");
        // Entries saved as false are skipped, which keeps the map free of explicit false values.
        for (String key : values.getAllKeys()) {
            if (values.getBoolean(key)) {
                data.vertical.put(key, Boolean.TRUE);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        CompoundTag values = new CompoundTag();
        vertical.forEach(values::putBoolean);
        tag.put("vertical", values);
        return tag;
    }

    public static boolean isVertical(Level level, StabilizerControllerBlockEntity controller) {
        if (controller == null) return false;
        try {
            // A missing key yields null, which is not TRUE, so unknown controllers read as false.
            // Any exception also reads as false.
            return Boolean.TRUE.equals(table(level).get(RadarNameStore.keyOf(level, controller)));
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isVerticalForLauncher(Level level, BlockPos launcherPos) {
        StabilizerControllerBlockEntity controller = controllerForLauncher(level, launcherPos);
        // With no bound controller, the global beam vertical launch setting decides.
        if (controller == null) return FireControlLeadSettings.beamVerticalLaunch();
        return isVertical(level, controller);
    }

    public static StabilizerControllerBlockEntity controllerForLauncher(Level level, BlockPos launcherPos) {
        if (level == null || launcherPos == null) return null;
        try {
            // Returns the first loaded, not removed controller in the same dimension whose
            // anti-air or missile launcher bindings contain the position. If several controllers
            // match, iteration order decides which one is returned.
            for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
                if (controller == null || controller.isRemoved()) continue;
                Level controllerLevel = controller.getLevel();
                if (controllerLevel == null || !controllerLevel.dimension().equals(level.dimension())) continue;
                if (bound(controller.getAaMissileLaunchers(), launcherPos)
                    || bound(controller.getMissileLaunchers(), launcherPos)) {
                    return controller;
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    private static boolean bound(List<BindingRef> refs, BlockPos launcherPos) {
        if (refs == null) return false;
        for (BindingRef ref : refs) {
            if (ref != null && launcherPos.equals(ref.pos())) return true;
        }
        return false;
    }

    public static boolean setMode(ServerPlayer player, BlockPos controllerPos, UUID controllerUuid, boolean vertical) {
        if (player == null || controllerPos == null) return false;
        StabilizerControllerBlockEntity controller =
            ControllerTracker.findLoadedForSettings(player, controllerPos, controllerUuid);
        // Returns false for a null player or position, or when no loaded controller matches, and
        // leaves the table untouched.
        if (controller == null) return false;

        ServerLevel level = player.serverLevel();
        BeamLaunchModeStore data = store(level);
        String key = RadarNameStore.keyOf(level, controller);
        if (vertical) {
            data.vertical.put(key, Boolean.TRUE);
        } else {
            data.vertical.remove(key);
        }
        // Without setDirty the change would not be written when the world saves.
        data.setDirty();
        return true;
    }

    public static void sendStatus(ServerPlayer player, ServerLevel level, BlockPos controllerPos, UUID controllerUuid) {
        if (player == null || level == null || controllerPos == null) return;
        StabilizerControllerBlockEntity controller =
            ControllerTracker.findLoadedForSettings(player, controllerPos, controllerUuid);
        // When no controller is found, isVertical gets null and the player is sent false.
        PacketDistributor.sendToPlayer(player, new BeamLaunchModeSyncPayload(isVertical(level, controller)));
    }

    private static Map<String, Boolean> table(Level level) {
        BeamLaunchModeStore data = storeOf(level);
        // A level with no server counterpart gets an empty table, so reads return false.
        return data == null ? Map.of() : data.vertical;
    }

    private static BeamLaunchModeStore storeOf(Level level) {
        ServerLevel server = IffRadar.serverLevelOf(level);
        return server == null ? null : store(server);
    }

    private static BeamLaunchModeStore store(ServerLevel level) {
        MinecraftServer server = level.getServer();
        // Using the overworld keeps one shared table for all dimensions. With no server, the given
        // level's own storage is used instead.
        ServerLevel overworld = server == null ? level : server.overworld();
        return overworld.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(BeamLaunchModeStore::new, BeamLaunchModeStore::load, null),
            DATA_ID
        );
    }
}
