// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.level.storage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.saveddata.SavedData;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** SavedData by name, read from and written to <folder>/<name>.dat (as SNBT text in the stand-in). */
public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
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
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        Path file = folder.resolve(name + ".dat");
        if (!Files.exists(file)) return null;
        try {
            CompoundTag tag = TagParser.parseTag(Files.readString(file, StandardCharsets.UTF_8));
            // Only the data compound is read, and no data fixing is applied, unlike Minecraft,
            // which upgrades old files by their DataVersion.
            T data = factory.deserializer().apply(tag.getCompound("data"), RegistryAccess.EMPTY);
            cache.put(name, data);
            return data;
        } catch (Exception e) {
            // A file that cannot be read throws here, whereas Minecraft logs the error and treats
            // the data as absent.
            throw new IllegalStateException("Could not read saved data " + file, e);
        }
    }

    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            CompoundTag tag = new CompoundTag();
            tag.put("data", entry.getValue().save(new CompoundTag(), RegistryAccess.EMPTY));
            try {
                Files.createDirectories(folder);
                Files.writeString(folder.resolve(entry.getKey() + ".dat"), tag.toString(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            entry.getValue().setDirty(false);
        }
    }
}
