/*
 * Keeps world-saved marking records: which structure each maid is assigned to, and which structure
 * each player marked most recently. Every static entry point goes through get, which uses one
 * store in the overworld's data storage whatever level is passed in, so marks made in any
 * dimension end up in the same maps. mark assigns maids and records the player's last structure.
 * clearLast uses that record to drop every maid assigned to the structure, and clearMaid drops a
 * single maid. Each change calls setDirty, so save writes both maps out as lists of UUID pairs and
 * load rebuilds them.
 */
package com.cytalix.firecontrolcompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class SpyglassMarkStore extends SavedData {
    private static final String DATA_ID = "firecontrolcompat_spyglass_marks";
    private static final String MARKED_TAG = "Marks";
    private static final String LAST_TAG = "Last";
    private static final String MAID_KEY = "Maid";
    private static final String STRUCTURE_KEY = "Structure";
    private static final String PLAYER_KEY = "Player";

    /**
     * Maps maid UUID to structure UUID. A maid holds at most one structure, and marking it again
     * overwrites the previous one.
     */
    private final Map<UUID, UUID> marks = new HashMap<>();
    /**
     * Maps player UUID to the structure that player marked most recently. Only this one structure
     * per player can be undone by clearLast.
     */
    private final Map<UUID, UUID> lastMark = new HashMap<>();

    /**
     * Returns null when IffRadar.serverLevelOf yields no server level or the server is absent.
     * Otherwise computeIfAbsent loads the saved store or creates an empty one under DATA_ID.
     */
    public static SpyglassMarkStore get(Level level) {
        ServerLevel server = IffRadar.serverLevelOf(level);
        if (server == null) return null;
        MinecraftServer minecraftServer = server.getServer();
        return minecraftServer == null ? null : minecraftServer.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(SpyglassMarkStore::new, SpyglassMarkStore::load, null), DATA_ID);
    }

    public static boolean isMarked(Level level, UUID maid, UUID structure) {
        if (maid == null || structure == null) return false;
        SpyglassMarkStore store = get(level);
        // True only when the maid's current assignment equals the given structure, so a maid
        // marked to another structure reads false.
        return store != null && structure.equals(store.marks.get(maid));
    }

    public static boolean mark(Level level, ServerPlayer player, UUID structure, List<UUID> maids) {
        SpyglassMarkStore store = get(level);
        // A null or empty maid list fails before anything is written, so lastMark is left
        // unchanged too.
        if (store == null || player == null || structure == null || maids == null || maids.isEmpty()) return false;
        for (UUID maid : maids) {
            store.marks.put(maid, structure);
        }
        store.lastMark.put(player.getUUID(), structure);
        store.setDirty();
        return true;
    }

    public static boolean clearLast(Level level, ServerPlayer player) {
        SpyglassMarkStore store = get(level);
        if (store == null || player == null) return false;
        UUID structure = store.lastMark.remove(player.getUUID());
        if (structure == null) return false;
        // Removes every maid assigned to that structure, including maids that other players' marks
        // pointed at the same structure.
        store.marks.values().removeIf(structure::equals);
        store.setDirty();
        return true;
    }

    public static void clearMaid(Level level, UUID maid) {
        SpyglassMarkStore store = get(level);
        if (store == null || maid == null) return;
        // Flags the store as dirty only when a mapping was actually removed.
        if (store.marks.remove(maid) != null) store.setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        marks.forEach((maid, structure) -> {
            CompoundTag mark = new CompoundTag();
            mark.putUUID(MAID_KEY, maid);
            mark.putUUID(STRUCTURE_KEY, structure);
            list.add(mark);
        });
        tag.put(MARKED_TAG, list);
        ListTag last = new ListTag();
        lastMark.forEach((player, structure) -> {
            CompoundTag mark = new CompoundTag();
            mark.putUUID(PLAYER_KEY, player);
            mark.putUUID(STRUCTURE_KEY, structure);
            last.add(mark);
        });
        tag.put(LAST_TAG, last);
        return tag;
    }

    /**
     * A missing or wrongly typed list reads as empty, and entries lacking either UUID are skipped
     * rather than failing the whole load.
     */
    public static SpyglassMarkStore load(CompoundTag tag, HolderLookup.Provider registries) {
        SpyglassMarkStore store = new SpyglassMarkStore();
        ListTag list = tag.getList(MARKED_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag mark = list.getCompound(i);
            if (mark.hasUUID(MAID_KEY) && mark.hasUUID(STRUCTURE_KEY)) {
                store.marks.put(mark.getUUID(MAID_KEY), mark.getUUID(STRUCTURE_KEY));
            }
        }
        ListTag last = tag.getList(LAST_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < last.size(); i++) {
            CompoundTag record = last.getCompound(i);
            if (record.hasUUID(PLAYER_KEY) && record.hasUUID(STRUCTURE_KEY)) {
                store.lastMark.put(record.getUUID(PLAYER_KEY), record.getUUID(STRUCTURE_KEY));
            }
        }
        return store;
    }
}
