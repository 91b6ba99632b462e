/*
 * Persists at most one held sonar mark per controller in the world save. `of` and `set` both reach
 * a single server-wide store through `storeOf`, which keeps it in the overworld's data storage, so
 * every dimension shares it. Controllers are looked up by their `RadarNameStore` key. `set` marks
 * the store dirty so that `save` writes the map into a "locks" compound, with x, y, z and the
 * kind's ordinal per entry; `load` reads that compound back into the map.
 */
package com.cytalix.firecontrolcompat.sonar;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.IffRadar;
import com.cytalix.firecontrolcompat.RadarNameStore;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * 每台控制器当前按住的声呐点，按 RadarNameStore 的键存进世界存档。
 */
public final class SonarLockStore extends SavedData {

    public record Lock(Vec3 position, SonarKind kind) {

        /** 按住的是否为船体一类的目标。 */
        public boolean hull() {
            // Only `BODY`, `GUNFIRE` and `MACHINE` count as hull targets; every other kind returns
            // false.
            return kind == SonarKind.BODY || kind == SonarKind.GUNFIRE || kind == SonarKind.MACHINE;
        }
    }

    /**
     * Name under which `computeIfAbsent` files this data in the overworld's data storage.
     */
    public static final String DATA_ID = "firecontrolcompat_sonar_locks";

    private final Map<String, Lock> entries = new HashMap<>();

    public static SonarLockStore load(CompoundTag tag, HolderLookup.Provider registries) {
        SonarLockStore store = new SonarLockStore();
        // A tag without "locks" yields an empty compound here, so a new save loads an empty store.
        CompoundTag locks = tag.getCompound("locks");
        for (String key : locks.getAllKeys()) {
            CompoundTag entry = locks.getCompound(key);
            store.entries.put(key, new Lock(
                    new Vec3(entry.getDouble("x"), entry.getDouble("y"), entry.getDouble("z")),
                    SonarKind.byOrdinal(entry.getInt("kind"))));
        }
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag locks = new CompoundTag();
        entries.forEach((key, lock) -> {
            CompoundTag entry = new CompoundTag();
            entry.putDouble("x", lock.position().x);
            entry.putDouble("y", lock.position().y);
            entry.putDouble("z", lock.position().z);
            entry.putInt("kind", lock.kind().ordinal());
            locks.put(key, entry);
        });
        tag.put("locks", locks);
        return tag;
    }

    /** 这台控制器当前按住的点；没有或出错时返回 null。 */
    public static Lock of(Level level, StabilizerControllerBlockEntity controller) {
        if (controller == null) return null;
        try {
            SonarLockStore store = storeOf(level);
            return store == null ? null : store.entries.get(RadarNameStore.keyOf(level, controller));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 设置或替换按住的点；lock 为 null 时清除。
     */
    public static void set(Level level, StabilizerControllerBlockEntity controller, Lock lock) {
        if (controller == null) return;
        try {
            SonarLockStore store = storeOf(level);
            if (store == null) return;
            String key = RadarNameStore.keyOf(level, controller);
            if (lock == null) store.entries.remove(key);
            else store.entries.put(key, lock);
            // Without `setDirty` the change would stay in memory and not be written at the next
            // save. It runs even when the removed key was absent.
            store.setDirty();
        } catch (Throwable t) {
        }
    }

    private static SonarLockStore storeOf(Level level) {
        ServerLevel server = IffRadar.serverLevelOf(level);
        if (server == null) return null;
        // 整个服务器一份，挂在主世界
        MinecraftServer mc = server.getServer();
        // If the server handle is unavailable, the store lives in the given level's own storage
        // instead of the overworld's.
        ServerLevel overworld = mc == null ? server : mc.overworld();
        // Creates an empty store the first time, otherwise reads the saved one through `load`. The
        // data-fix type is passed as null.
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SonarLockStore::new, SonarLockStore::load, null),
                DATA_ID);
    }
}
