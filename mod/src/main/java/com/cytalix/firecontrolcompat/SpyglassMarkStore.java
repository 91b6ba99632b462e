/*
 * Keeps one world-wide table, saved in the overworld's data storage, that maps each maid UUID to
 * the structure UUID it was marked against, along with each player's most recent mark. Every write
 * also mirrors the mark into the maid entity's persistent data through BindStoreMirror. That lets
 * isMarked rebuild a missing table entry from the entity, and lets it give a copy to a maid that
 * has a table entry but none on the entity. When a clear finds the maid unloaded, it queues the
 * UUID in PENDING_DROP so rebuilt() drops the stale copy later. Both static sets last only for the
 * session and are never saved.
 */
package com.cytalix.firecontrolcompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Extends SavedData so that save() and load() persist the two maps; changes reach disk only after
 * setDirty(), which the mutators below call when they touch the table.
 */
public final class SpyglassMarkStore extends SavedData {
    private static final String DATA_ID = "firecontrolcompat_spyglass_marks";
    private static final String MARKED_TAG = "Marks";
    private static final String LAST_TAG = "Last";
    private static final String MAID_KEY = "Maid";
    private static final String STRUCTURE_KEY = "Structure";
    private static final String PLAYER_KEY = "Player";
    /**
     * Key under which BindStoreMirror files the entity-side copy inside the maid's persistent
     * data; mirror, mirrored and the has() check in isMarked all use it.
     */
    private static final String STORE = "spyglass_mark";

    /** Maids already found without a mirrored mark this session, so they are not looked up again. Cleared whole once it grows past the cap. */
    private static final Set<UUID> WITHOUT_COPY = ConcurrentHashMap.newKeySet();
    /**
     * The size is checked before adding, so the set can reach 257 entries; the next remember()
     * then empties it and adds one, leaving 1.
     */
    private static final int WITHOUT_COPY_LIMIT = 256;

    /** Maids cleared while unloaded; their mirrored mark is dropped once they are found loaded. */
    private static final Set<UUID> PENDING_DROP = ConcurrentHashMap.newKeySet();

    /**
     * One structure per maid, so marking a maid again replaces its earlier structure.
     */
    private final Map<UUID, UUID> marks = new HashMap<>();
    /**
     * Holds only the structure of each player's latest mark() call, which is the only mark
     * clearLast can undo.
     */
    private final Map<UUID, UUID> lastMark = new HashMap<>();

    public static SpyglassMarkStore get(Level level) {
        ServerLevel serverLevel = IffRadar.serverLevelOf(level);
        if (serverLevel == null || serverLevel.getServer() == null) {
            return null;
        }

        // Always resolves the overworld's storage, so calls from any dimension share one store;
        // the first call either builds a blank store through the constructor or reads the saved
        // one through load().
        return serverLevel.getServer().overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<SpyglassMarkStore>(
                SpyglassMarkStore::new,
                SpyglassMarkStore::load,
                null),
            DATA_ID);
    }

    /**
     * A null id, a missing store or any exception answers false. A table hit decides the answer;
     * on a miss, rebuilt() may learn the mark from the maid's mirrored copy.
     */
    public static boolean isMarked(Level level, UUID maidUuid, UUID structureId) {
        if (maidUuid == null || structureId == null) {
            return false;
        }

        SpyglassMarkStore store = get(level);
        if (store == null) {
            return false;
        }
        try {
            UUID mark = store.marks.get(maidUuid);

            // 迁移：一次性把表里的记录补记到实体
            if (mark != null) {
                // When the table holds a mark but the loaded maid has no copy yet, the copy is
                // written and logged as a migration from the table; after a successful write has()
                // is true, so the migration does not repeat.
                Entity recorded = operatorOf(level, maidUuid);
                if (recorded != null && !BindStoreMirror.has(recorded.getPersistentData(), STORE)
                    && mirror(recorded, maidUuid, mark)) {
                    BindStoreMirror.logLoad(STORE, recorded.blockPosition(), false, true);
                    BindStoreMirror.logMigrateFromTable(STORE, 1);
                }
                BindStoreMirror.logLoad(
                    STORE,
                    recorded == null ? null : recorded.blockPosition(),
                    false,
                    true);
                // Answers from the table value even when the mirror write above failed.
                return structureId.equals(mark);
            }

            // rebuilt() returns null whenever no copy is found, and equals(null) is false, so such
            // a maid reads as not marked.
            return structureId.equals(rebuilt(level, store, maidUuid));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Try to learn a mark the table does not hold from the maid's mirrored copy; a found mark is written back into the table. Returns null when the maid is not loaded or carries no mirrored mark. */
    private static UUID rebuilt(Level level, SpyglassMarkStore store, UUID maidUuid) {
        // Checked before operatorOf, so a known miss skips the search across every server level;
        // mark, clearLast and clearMaid take the UUID out of this set again.
        if (WITHOUT_COPY.contains(maidUuid)) {
            return null;
        }

        Entity maid = operatorOf(level, maidUuid);

        if (maid == null) {
            return null;
        }

        // A pending drop wins over reading: the copy is removed rather than trusted, so a cleared
        // mark cannot come back. The UUID stays pending if the drop fails, and the query answers
        // not marked in both cases.
        if (PENDING_DROP.contains(maidUuid)) {
            if (mirror(maid, maidUuid, null)) {
                PENDING_DROP.remove(maidUuid);
            }
            return null;
        }

        UUID mark = mirrored(maid);

        if (mark == null) {
            remember(maidUuid);
            BindStoreMirror.logLoad(STORE, maid.blockPosition(), false, false);
            return null;
        }

        // Writing the found mark back into the table means later queries for this maid hit the
        // table directly.
        store.marks.put(maidUuid, mark);
        store.setDirty();
        BindStoreMirror.logLoad(STORE, maid.blockPosition(), true, true);
        BindStoreMirror.logMigrateFromCopy(STORE, 1);
        return mark;
    }

    /**
     * Returns false for a missing store, a null player or structure, or a null or empty list. Each
     * listed maid gets the structure, overwriting any earlier mark, and loses its no-copy and
     * pending-drop state. Unloaded maids get their copy later, through the migration in isMarked.
     */
    public static boolean mark(Level level, ServerPlayer player, UUID structureId, List<UUID> maidIds) {
        SpyglassMarkStore store = get(level);
        if (store == null || player == null || structureId == null || maidIds == null || maidIds.isEmpty()) {
            return false;
        }

        for (UUID maidId : maidIds) {
            store.marks.put(maidId, structureId);
            // 把引用也补齐到实体
            WITHOUT_COPY.remove(maidId);
            PENDING_DROP.remove(maidId);
            Entity maid = operatorOf(level, maidId);
            if (maid != null) {
                mirror(maid, maidId, structureId);
            }
        }
        // Stores only the structure, not the maid list; clearLast finds the maids again by
        // scanning the table for that structure.
        store.lastMark.put(player.getUUID(), structureId);
        store.setDirty();
        return true;
    }

    public static boolean clearLast(Level level, ServerPlayer player) {
        SpyglassMarkStore store = get(level);
        if (store == null || player == null) {
            return false;
        }

        // Removing the entry means a second clearLast returns false until the player marks again.
        UUID structureId = store.lastMark.remove(player.getUUID());
        if (structureId == null) {
            return false;
        }

        // Ids are collected before removal, because removing from marks while iterating its entry
        // set would throw ConcurrentModificationException.
        List<UUID> affected = new ArrayList<>(8);
        // Matches by structure alone, so every maid marked against that structure is cleared,
        // including maids that other players marked.
        for (Map.Entry<UUID, UUID> entry : store.marks.entrySet()) {
            if (structureId.equals(entry.getValue())) {
                affected.add(entry.getKey());
            }
        }
        for (UUID maidId : affected) {
            store.marks.remove(maidId);
            // 表与引用一并清掉：不补的结果是清标只改了表，下次查询的重建又把标记捞回来
            WITHOUT_COPY.remove(maidId);
            Entity maid = operatorOf(level, maidId);
            if (maid != null) {
                mirror(maid, maidId, null);
            } else {
                // An unloaded maid is queued so that rebuilt() drops its copy the next time it
                // finds the maid loaded.
                PENDING_DROP.add(maidId);
            }
        }
        store.setDirty();
        return true;
    }

    /**
     * Runs the entity-side drop even when the table has no entry, so a stray copy is still
     * removed; setDirty is called only when the table actually lost an entry.
     */
    public static void clearMaid(Level level, UUID maidUuid) {
        SpyglassMarkStore store = get(level);
        if (store == null || maidUuid == null) {
            return;
        }

        UUID removed = store.marks.remove(maidUuid);
        WITHOUT_COPY.remove(maidUuid);
        // 表与反向引用同清（见 clearLast）
        Entity maid = operatorOf(level, maidUuid);
        if (maid != null) {
            mirror(maid, maidUuid, null);
        } else {
            PENDING_DROP.add(maidUuid);
        }
        if (removed != null) {
            store.setDirty();
        }
    }

    /**
     * Key inside the filed compound; it is the same text as STRUCTURE_KEY but is used only for the
     * entity copy.
     */
    private static final String STRUCTURE_REF = "Structure";

    /** Refresh the entity-side copy of the mark; a null structure drops it. */
    private static boolean mirror(Entity maid, UUID maidUuid, UUID structureId) {
        if (maid == null) {
            return false;
        }
        try {
            CompoundTag tag = maid.getPersistentData();
            if (structureId == null) {
                BindStoreMirror.drop(tag, STORE);
            } else {
                CompoundTag own = new CompoundTag();
                own.putUUID(STRUCTURE_REF, structureId);
                if (!BindStoreMirror.file(tag, STORE, own, maid.blockPosition(), "maid=" + maidUuid)) {
                    return false;
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the structure UUID from the compound filed under STORE, or null when the compound is
     * absent, lacks the key, or cannot be read.
     */
    private static UUID mirrored(Entity maid) {
        if (maid == null) {
            return null;
        }
        try {
            CompoundTag own = BindStoreMirror.copy(maid.getPersistentData(), STORE);
            return own != null && own.hasUUID(STRUCTURE_REF) ? own.getUUID(STRUCTURE_REF) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Add to the session index; the index is cleared whole past the cap to bound memory. */
    private static void remember(UUID maidUuid) {
        try {
            if (WITHOUT_COPY.size() > WITHOUT_COPY_LIMIT) {
                WITHOUT_COPY.clear();
            }
            WITHOUT_COPY.add(maidUuid);
        } catch (Throwable ignored) {
        }
    }

    /** Finds the entity in the given level first, then in every other server level. */
    private static Entity operatorOf(Level level, UUID maidId) {
        if (level == null || maidId == null) {
            return null;
        }

        try {
            ServerLevel serverLevel = IffRadar.serverLevelOf(level);
            MinecraftServer server = serverLevel == null ? null : serverLevel.getServer();
            if (server == null) {
                return null;
            }

            // The LinkedHashSet puts the given level first and ignores it when getAllLevels lists
            // it again, so each level is searched exactly once; getEntity finds only entities
            // currently loaded.
            Set<ServerLevel> seen = new LinkedHashSet<>();
            seen.add(serverLevel);
            for (ServerLevel otherLevel : server.getAllLevels()) {
                seen.add(otherLevel);
            }

            for (ServerLevel otherLevel : seen) {
                Entity entity = otherLevel == null ? null : otherLevel.getEntity(maidId);
                if (entity != null) {
                    return entity;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Both maps are written as lists of compounds holding two UUIDs each, under the same keys
        // that load() reads back.
        ListTag markedTag = new ListTag();
        marks.forEach((maidUuid, structureId) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID(MAID_KEY, maidUuid);
            entry.putUUID(STRUCTURE_KEY, structureId);
            markedTag.add(entry);
        });
        tag.put(MARKED_TAG, markedTag);

        ListTag lastTag = new ListTag();
        lastMark.forEach((player, structureId) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID(PLAYER_KEY, player);
            entry.putUUID(STRUCTURE_KEY, structureId);
            lastTag.add(entry);
        });
        tag.put(LAST_TAG, lastTag);
        return tag;
    }

    public static SpyglassMarkStore load(CompoundTag tag, HolderLookup.Provider registries) {
        SpyglassMarkStore store = new SpyglassMarkStore();
        // 10 is the NBT compound type id, so a missing or differently typed list comes back empty;
        // entries lacking either UUID are skipped.
        ListTag markedTag = tag.getList(MARKED_TAG, 10);
        for (int i = 0; i < markedTag.size(); i++) {
            CompoundTag entry = markedTag.getCompound(i);
            if (entry.hasUUID(MAID_KEY) && entry.hasUUID(STRUCTURE_KEY)) {
                store.marks.put(entry.getUUID(MAID_KEY), entry.getUUID(STRUCTURE_KEY));
            }
        }

        ListTag lastTag = tag.getList(LAST_TAG, 10);
        for (int i = 0; i < lastTag.size(); i++) {
            CompoundTag entry = lastTag.getCompound(i);
            if (entry.hasUUID(PLAYER_KEY) && entry.hasUUID(STRUCTURE_KEY)) {
                store.lastMark.put(entry.getUUID(PLAYER_KEY), entry.getUUID(STRUCTURE_KEY));
            }
        }
        return store;
    }
}
