/*
 * Stores torpedo settings for each fire-control controller: a hold-depth flag, a depth and an
 * activation distance. They are saved as world data and keyed by RadarNameStore.keyOf for the
 * controller. set finds the player's loaded controller, clamps the values, stores them and marks
 * the data dirty. of reads an entry back and falls back to the global defaults in
 * FireControlLeadSettings. load and save round-trip the map through a "settings" compound tag.
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import java.util.HashMap;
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

public final class TorpedoSettingsStore extends SavedData {
    public static final String DATA_ID = "firecontrolcompat_torpedo_settings";

    /**
     * Maps controller key to entry; filled by load and by set.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    public record Entry(boolean holdDepth, double depth, double activation) {}

    /**
     * Missing tags read back as false or 0.0 from CompoundTag and are then clamped, so hand-edited
     * or old data still yields values within range.
     */
    public static TorpedoSettingsStore load(CompoundTag root, HolderLookup.Provider registries) {
        TorpedoSettingsStore store = new TorpedoSettingsStore();
        CompoundTag table = root.getCompound("settings");
        for (String key : table.getAllKeys()) {
            CompoundTag entry = table.getCompound(key);
            store.entries.put(key, new Entry(entry.getBoolean("hold"),
                    FireControlLeadSettings.clampTorpedoDepth(entry.getDouble("depth")),
                    FireControlLeadSettings.clampTorpedoActivation(entry.getDouble("activation"))));
        }
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        CompoundTag table = new CompoundTag();
        entries.forEach((key, entry) -> {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("hold", entry.holdDepth());
            tag.putDouble("depth", entry.depth());
            tag.putDouble("activation", entry.activation());
            table.put(key, tag);
        });
        root.put("settings", table);
        return root;
    }

    /**
     * A null controller, no resolvable server level, no stored entry or any thrown error all give
     * the current defaults.
     */
    public static Entry of(Level level, StabilizerControllerBlockEntity controller) {
        if (controller == null) return plain();
        try {
            Entry entry = table(level).get(RadarNameStore.keyOf(level, controller));
            return entry == null ? plain() : entry;
        } catch (Throwable ignored) {
            return plain();
        }
    }

    /**
     * Builds a new Entry from the current global defaults on each call, so a change to the
     * defaults shows up for controllers with no saved entry.
     */
    public static Entry plain() {
        return new Entry(FireControlLeadSettings.torpedoHoldDepth(),
                FireControlLeadSettings.torpedoDepth(),
                FireControlLeadSettings.torpedoActivationDistance());
    }

    /**
     * Returns false without storing anything when the player or position is null, or when no
     * loaded controller matches the player, local position and ship ID.
     */
    public static boolean set(
            ServerPlayer player,
            BlockPos localPos,
            UUID serverShipId,
            boolean holdDepth,
            double depth,
            double activation) {
        if (player == null || localPos == null) return false;
        StabilizerControllerBlockEntity controller = ControllerTracker.findLoadedForSettings(player, localPos, serverShipId);
        if (controller == null) return false;

        ServerLevel level = player.serverLevel();
        TorpedoSettingsStore store = store(level);
        store.entries.put(RadarNameStore.keyOf(level, controller), new Entry(holdDepth,
                FireControlLeadSettings.clampTorpedoDepth(depth),
                FireControlLeadSettings.clampTorpedoActivation(activation)));
        // Without setDirty the new entry would not be written when the world saves.
        store.setDirty();
        return true;
    }

    private static Map<String, Entry> table(Level level) {
        TorpedoSettingsStore store = storeOf(level);
        // The empty Map.of() is immutable, which is fine because this path only reads it.
        return store == null ? Map.of() : store.entries;
    }

    private static TorpedoSettingsStore storeOf(Level level) {
        ServerLevel server = IffRadar.serverLevelOf(level);
        return server == null ? null : store(server);
    }

    // Settings are kept in the overworld's data storage so every dimension shares them.
    private static TorpedoSettingsStore store(ServerLevel level) {
        MinecraftServer server = level.getServer();
        ServerLevel overworld = server == null ? level : server.overworld();
        // Loads the store from disk through load on first access, or creates an empty one; later
        // calls get the same cached instance.
        return overworld.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                TorpedoSettingsStore::new,
                TorpedoSettingsStore::load,
                null), DATA_ID);
    }
}
