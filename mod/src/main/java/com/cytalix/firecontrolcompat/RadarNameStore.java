package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.network.RadarNameSyncPayload;
import com.cytalix.firecontrolcompat.network.RadarThreatLabelPayload;

import java.util.ArrayList;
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
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Radar call signs of the fire-control computers, kept once on the overworld. Its keyOf names a
 * controller in every per-controller table of the mod.
 */
public final class RadarNameStore extends SavedData {
    /** Storage key */
    public static final String DATA_ID = "firecontrolcompat_radar_names";

    /** Call sign by controller key. */
    private final Map<String, String> names = new HashMap<>();
    /** The radar id (the controller's sub-level) of each named key, for the threat labels. */
    private final Map<String, UUID> radarIds = new HashMap<>();

    public RadarNameStore() {
    }

    public static RadarNameStore load(CompoundTag tag, HolderLookup.Provider registries) {
        RadarNameStore store = new RadarNameStore();
        CompoundTag names = tag.getCompound("names");
        CompoundTag ids = tag.getCompound("radarIds");
        for (String key : names.getAllKeys()) {
            store.names.put(key, names.getString(key));
            if (ids.hasUUID(key)) {
                store.radarIds.put(key, ids.getUUID(key));
            }
        }
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag names = new CompoundTag();
        this.names.forEach(names::putString);
        CompoundTag ids = new CompoundTag();
        this.radarIds.forEach(ids::putUUID);
        tag.put("names", names);
        tag.put("radarIds", ids);
        return tag;
    }

    /** The key of a controller in the per-controller tables, unique across dimensions and sub-levels. */
    public static String keyOf(Level level, StabilizerControllerBlockEntity controller) {
        return ControllerLeadStore.keyOf(level, controller);
    }

    /** The controller's call sign, or "" when it has none. */
    public static String nameOf(Level level, StabilizerControllerBlockEntity controller) {
        ServerLevel server = IffRadar.serverLevelOf(level);
        if (server == null || controller == null) {
            return "";
        }
        return store(server).names.getOrDefault(keyOf(level, controller), "");
    }

    /** Names the loaded controller at pos; a blank name clears it. The players get the new threat labels. */
    public static void setName(ServerPlayer player, BlockPos pos, UUID subLevel, String name) {
        if (player == null || pos == null) {
            return;
        }
        StabilizerControllerBlockEntity controller = ControllerTracker.findLoadedForSettings(player, pos, subLevel);
        if (controller == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        RadarNameStore store = store(level);
        String key = keyOf(level, controller);
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            store.names.remove(key);
            store.radarIds.remove(key);
        } else {
            store.names.put(key, trimmed);
            UUID radarId = ControllerTracker.controllerSubLevelId(controller);
            if (radarId != null) {
                store.radarIds.put(key, radarId);
            } else {
                store.radarIds.remove(key);
            }
        }
        store.setDirty();
        FireControlCompat.LOGGER.info("[firecontrolcompat] radar name of {} set to '{}'", key, trimmed);
        PacketDistributor.sendToAllPlayers(store.threatLabels());
    }

    /** Tells the player the call sign of the controller at pos. */
    public static void sendStatus(ServerPlayer player, ServerLevel level, BlockPos pos, UUID subLevel) {
        if (player == null || level == null || pos == null) {
            return;
        }
        StabilizerControllerBlockEntity controller = ControllerTracker.findLoadedForSettings(player, pos, subLevel);
        PacketDistributor.sendToPlayer(player,
                new RadarNameSyncPayload(controller == null ? "" : nameOf(level, controller)));
    }

    /** A player who joins gets the call signs of the named radars. */
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, store(player.serverLevel()).threatLabels());
        }
    }

    private RadarThreatLabelPayload threatLabels() {
        List<RadarThreatLabelPayload.Entry> entries = new ArrayList<>();
        radarIds.forEach((key, id) -> entries.add(new RadarThreatLabelPayload.Entry(id, names.get(key))));
        return new RadarThreatLabelPayload(entries);
    }

    private static RadarNameStore store(ServerLevel level) {
        MinecraftServer server = level.getServer();
        // Every dimension shares the overworld's storage; the keys carry the dimension.
        ServerLevel overworld = server == null ? level : server.overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RadarNameStore::new, RadarNameStore::load, null), DATA_ID);
    }
}
