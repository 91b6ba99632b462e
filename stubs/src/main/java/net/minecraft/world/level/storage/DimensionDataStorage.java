// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name, loaded from and saved to <dir>/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            // A missing file is looked up again on every call, unlike Minecraft, which also caches
            // the miss.
            data = read(factory, name);
            if (data != null) cache.put(name, data);
        }
        return (T) data;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        Path file = dataFolder.resolve(name + ".dat");
        if (!Files.isRegularFile(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // Ignores the factory's data-fix type and always uses the built-in registries, unlike
            // Minecraft, which upgrades old data first.
            return factory.deserializer().apply(root.getCompound("data"), RegistryAccess.BUILT_IN);
        } catch (IOException e) {
            // Throws, unlike Minecraft, which logs the error and returns null.
            throw new UncheckedIOException("Error loading saved data: " + name, e);
        }
    }

    /** Writes every dirty entry to its file. */
    public void save() {
        try {
            Files.createDirectories(dataFolder);
            for (Map.Entry<String, SavedData> e : cache.entrySet()) {
                if (!e.getValue().isDirty()) continue;
                CompoundTag root = new CompoundTag();
                // Writes no data version next to "data", unlike Minecraft.
                root.put("data", e.getValue().save(new CompoundTag(), RegistryAccess.BUILT_IN));
                NbtIo.writeCompressed(root, dataFolder.resolve(e.getKey() + ".dat"));
                e.getValue().setDirty(false);
            }
        } catch (IOException e) {
            // Throws, unlike Minecraft, which logs a failed write.
            throw new UncheckedIOException("Could not save data", e);
        }
    }
}
