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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-controller lead settings (cannon kind and big-cannon charge), kept as one {@link SavedData}
 * on the overworld and keyed by dimension or sub-level id plus the controller position.
 *
 * <ol>
 *   <li><b>Write</b>: settings go into the store table, plus a mirror compound in the controller's
 *       persistent data.</li>
 *   <li><b>Read</b>: first the store table, then the mirror (which backfills the table). Logs which
 *       one answered.</li>
 * </ol>
 */
public final class ControllerLeadStore extends SavedData {

    public static final String DATA_ID = "firecontrolcompat_controller_leads";

    /** Scope name of the mirror in the controller's persistent data. */
    private static final String STORE = "controller_lead";
    private static final String MIRROR_KIND = "kind";
    private static final String MIRROR_CHARGE = "charge";
    // Per-field presence flags, so an unset field is told apart from a stored one.
    private static final String MIRROR_KIND_SET = "kindSet";
    private static final String MIRROR_CHARGE_SET = "chargeSet";

    private final Map<String, String> kinds = new HashMap<>();
    private final Map<String, Integer> charges = new HashMap<>();

    // ---- SavedData plumbing ------------------------------------------------------

    public static ControllerLeadStore load(CompoundTag tag, HolderLookup.Provider holders) {
        ControllerLeadStore store = new ControllerLeadStore();
        CompoundTag kindRoot = tag.getCompound("kinds");
        for (String key : kindRoot.getAllKeys()) {
            String name = kindRoot.getString(key);
            if (!name.isEmpty()) {
                store.kinds.put(key, name);
            }
        }
        CompoundTag chargeRoot = tag.getCompound("charges");
        for (String key : chargeRoot.getAllKeys()) {
            store.charges.put(key, chargeRoot.getInt(key));
        }
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider holders) {
        CompoundTag kindRoot = new CompoundTag();
        kinds.forEach(kindRoot::putString);
        tag.put("kinds", kindRoot);
        CompoundTag chargeRoot = new CompoundTag();
        charges.forEach(chargeRoot::putInt);
        tag.put("charges", chargeRoot);
        return tag;
    }

    // ---- keying ------------------------------------------------------------------

    /**
     * Per-controller key: an anchor plus the controller position. With a sub-level id the anchor is
     * {@code s:<id>}; without one it is {@code p:<dimension>}. The position is always included, so two
     * controllers in one sub-level get distinct keys.
     */
    public static String keyOf(Level level, BlockPos controllerPos, UUID subLevelId) {
        if (controllerPos == null) {
            return "";
        }
        String dim = level == null ? "unknown" : level.dimension().location().toString();
        String anchor = subLevelId == null
                ? ("p:" + dim)
                : ("s:" + subLevelId);
        return anchor + ":" + controllerPos.asLong();
    }

    /**
     * Derive the key for a controller holder from the holder itself + its level, using
     * {@link ControllerTracker#controllerSubLevelId} for the sub-level id.
     */
    public static String keyOf(Level level, BlockEntity holder) {
        if (holder == null) {
            return "";
        }
        UUID id = null;
        try {
            if (holder instanceof StabilizerControllerBlockEntity candidate) {
                id = ControllerTracker.controllerSubLevelId(candidate);
            }
        } catch (Throwable ignored) {
            id = null;
        }
        return keyOf(level, holder.getBlockPos(), id);
    }

    /** What a key resolves to (table → mirror). */
    private record Filed(String kindName, int charge) {}

    // ---- typed access ------------------------------------------------------------

    /**
     * The stored kind for {@code key}. First from the store table, then from the holder's mirror.
     */
    public static LeadCannonKind kindOf(Level level, String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        try {
            BlockEntity h = holderOf(level, key);
            Filed f = resolve(level, h, key);
            if (f == null) {
                return null;
            }
            return f.kindName() == null || f.kindName().isEmpty() ? null : LeadCannonKind.valueOf(f.kindName());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Stored charge for {@code key}, or -1 if not set. First from the store table, then the mirror. */
    public static int chargeOf(Level level, String key) {
        if (key == null || key.isEmpty()) {
            return -1;
        }
        try {
            BlockEntity h = holderOf(level, key);
            Filed f = resolve(level, h, key);
            return f == null ? -1 : f.charge();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /** Kind read for a live {@code holder} (table → mirror). Null if nothing is stored. */
    public static LeadCannonKind kindOf(Level level, BlockEntity holder) {
        if (holder == null) return null;
        try {
            String key = keyOf(level, holder);
            Filed f = resolve(level, holder, key);
            if (f == null) return null;
            return f.kindName() == null || f.kindName().isEmpty() ? null : LeadCannonKind.valueOf(f.kindName());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Charge read for a live {@code holder} (table → mirror). -1 if nothing is stored. */
    public static int chargeOf(Level level, BlockEntity holder) {
        if (holder == null) return -1;
        try {
            String key = keyOf(level, holder);
            Filed f = resolve(level, holder, key);
            return f == null ? -1 : f.charge();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    // ---- put ---------------------------------------------------------------------

    /**
     * Persist settings for {@code key}. A {@code null} kind or negative charge leaves that field
     * untouched (so a charge-only or kind-only op keeps the other side). Also refreshes the
     * mirror on the holder decoded from the key, when there is one.
     */
    public static void put(Level level, String key, LeadCannonKind kind, int charge) {
        if (key == null || key.isEmpty()) {
            return;
        }
        try {
            ControllerLeadStore store = storeOf(level);
            if (store == null) {
                return;
            }
            boolean changed = false;
            if (kind != null && !kind.name().equals(store.kinds.get(key))) {
                store.kinds.put(key, kind.name());
                changed = true;
            }
            if (charge >= 0 && !Integer.valueOf(charge).equals(store.charges.get(key))) {
                store.charges.put(key, charge);
                changed = true;
            }
            if (changed) {
                store.setDirty();
            }
            BlockEntity h = holderOf(level, key);
            if (h != null) {
                mirror(h, kind, charge);
            }
            FireControlCompat.LOGGER.info("[firecontrolcompat] lead-store put key={} kind={} charge={} entries={}",
                key, store.kinds.get(key), store.charges.get(key), store.kinds.size());
        } catch (Throwable ignored) {
            // Best-effort, a save never crashes.
        }
    }

    // ---- mirror in the controller's persistent data ------------------------------

    /**
     * Refresh the mirror on {@code holder} with the given fields (the table write stays on
     * {@link #put}). Fields not given are taken from the store table.
     *
     * @return {@code true} when the mirror was filed (or there was nothing to file)
     */
    public static boolean mirror(BlockEntity holder, LeadCannonKind kind, int charge) {
        if (holder == null) {
            return false;
        }
        try {
            Level lvl = holder.getLevel();
            String key = keyOf(lvl, holder);
            ControllerLeadStore store = storeOf(lvl);

            // Per field: an explicit value wins, otherwise the table entry, otherwise unset.
            String mKind = kind == null ? null : kind.name();
            int mCharge = charge;
            if (store != null) {
                if (mKind == null) {
                    mKind = store.kinds.get(key);
                }
                if (mCharge < 0) {
                    Integer t = store.charges.get(key);
                    mCharge = t == null ? -1 : t;
                }
            }
            return file(holder, mKind, mCharge);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The mirrored {@code (kind, charge)} in {@code holder}'s persistent data, or {@code null} if absent.
     *  Only fields whose presence flag is set come back. */
    private static Filed mirrored(BlockEntity holder) {
        if (holder == null) {
            return null;
        }
        try {
            CompoundTag stored = BindStoreMirror.copy(holder.getPersistentData(), STORE);
            if (stored == null) {
                return null;
            }
            String kind = stored.getBoolean(MIRROR_KIND_SET) ? stored.getString(MIRROR_KIND) : null;
            int charge = stored.getBoolean(MIRROR_CHARGE_SET) ? stored.getInt(MIRROR_CHARGE) : -1;
            if (kind == null && charge < 0) {
                return null;
            }
            return new Filed(kind, charge);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Build the mirror tag from the two field values and file it whole via the scoped helper. */
    private static boolean file(BlockEntity holder, String kind, int charge) {
        try {
            if (kind == null && charge < 0) {
                return true; // nothing to mirror, everything stays unset, so treat as filed.
            }
            CompoundTag persistent = holder.getPersistentData();
            CompoundTag toFile = new CompoundTag();
            toFile.putBoolean(MIRROR_KIND_SET, kind != null);
            if (kind != null) {
                toFile.putString(MIRROR_KIND, kind);
            }
            toFile.putBoolean(MIRROR_CHARGE_SET, charge >= 0);
            if (charge >= 0) {
                toFile.putInt(MIRROR_CHARGE, charge);
            }
            boolean ok = BindStoreMirror.file(persistent, STORE, toFile, holder.getBlockPos());
            if (ok) {
                holder.setChanged();
            }
            return ok;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Whether {@code holder}'s persistent data has a mirror. */
    private static boolean hasMirror(BlockEntity holder) {
        try {
            return holder != null && BindStoreMirror.has(holder.getPersistentData(), STORE);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The shared read for one key: table first, then the holder's mirror. A mirror hit backfills the
     * table; a table hit backfills a missing mirror. Both are logged.
     */
    private static Filed resolve(Level level, BlockEntity holder, String key) {
        ControllerLeadStore store = storeOf(level);
        if (store == null || key == null || key.isEmpty()) {
            return null;
        }
        // Once per sweep flag: give every loaded controller with a table entry a mirror.
        sweep(level);

        String tableKind = store.kinds.get(key);
        Integer tableCharge = store.charges.get(key);
        if (tableKind != null || tableCharge != null) {
            // Table hit: backfill a missing mirror.
            boolean mirrored = holder != null && !hasMirror(holder) && mirror(holder, null, -1);
            if (holder != null) {
                BindStoreMirror.logLoad(STORE, holder.getBlockPos(), mirrored, true);
            }
            if (mirrored) {
                BindStoreMirror.logMigrateFromTable(STORE, 1); // backfilled a blank mirror
            }
            return new Filed(tableKind, tableCharge == null ? -1 : tableCharge);
        }
        Filed fromHolder = mirrored(holder);
        if (fromHolder == null) {
            if (holder != null) {
                BindStoreMirror.logLoad(STORE, holder.getBlockPos(), false, false);
            }
            return null;
        }
        // Mirror hit: backfill the store table.
        if (fromHolder.kindName() != null) {
            store.kinds.put(key, fromHolder.kindName());
        }
        if (fromHolder.charge() >= 0) {
            store.charges.put(key, fromHolder.charge());
        }
        store.setDirty();
        if (holder != null) {
            BindStoreMirror.logLoad(STORE, holder.getBlockPos(), true, true);
            BindStoreMirror.logMigrateFromCopy(STORE, 1);
        }
        return fromHolder;
    }

    /**
     * Migration scan: walk every loaded {@code StabilizerControllerBlockEntity} and, for any that has a
     * table entry but no mirror, write the mirror. Marked done once at least one controller was scanned.
     */
    private static void sweep(Level level) {
        if (!BindStoreMirror.needsSweep(STORE)) {
            return;
        }
        try {
            ServerLevel server = IffRadar.serverLevelOf(level);
            if (server == null) {
                return;
            }
            int scanned = 0;
            int migrated = 0;
            for (StabilizerControllerBlockEntity c : ControllerTracker.loadedControllers()) {
                if (c == null || c.isRemoved()) {
                    continue;
                }
                scanned++;
                try {
                    Level cl = c.getLevel() == null ? server : c.getLevel();
                    String key = keyOf(cl, c);
                    ControllerLeadStore store = storeOf(level);
                    if (store == null) {
                        return;
                    }
                    boolean hasTable = store.kinds.containsKey(key) || store.charges.containsKey(key);
                    if (hasTable && !hasMirror(c) && mirror(c, null, -1)) {
                        migrated++;
                    }
                } catch (Throwable ignored) {
                    // one controller never sinks the sweep
                }
            }
            if (scanned > 0) {
                BindStoreMirror.sweepDone(STORE);
            }
            if (migrated > 0) {
                BindStoreMirror.logMigrateFromTable(STORE, migrated);
            }
        } catch (Throwable ignored) {
            // best-effort
        }
    }

    /**
     * Resolve the holder BE for a position-anchored ({@code p:}) key by decoding the position suffix
     * ({@code ...:position.asLong()}) with {@code BlockPos.of(long)}. Sub-level keys yield {@code null};
     * callers with a live BE should prefer {@link #kindOf(Level, BlockEntity)} /
     * {@link #chargeOf(Level, BlockEntity)} so the mirror is reachable too.
     */
    private static BlockEntity holderOf(Level level, String key) {
        if (level == null || key == null || !key.startsWith("p:")) {
            return null; // sub-level key: no position decode; the store table still answers
        }
        try {
            int colon = key.lastIndexOf(':');
            if (colon < 0 || colon + 1 >= key.length()) {
                return null;
            }
            return level.getBlockEntity(BlockPos.of(Long.parseLong(key.substring(colon + 1))));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static ControllerLeadStore storeOf(Level level) {
        ServerLevel server = IffRadar.serverLevelOf(level);
        if (server == null) {
            return null;
        }
        MinecraftServer ms = server.getServer();
        ServerLevel overworld = ms == null ? server : ms.overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ControllerLeadStore::new, ControllerLeadStore::load, null),
                DATA_ID);
    }
}
