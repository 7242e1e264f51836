// Stand-in for Minecraft's DimensionDataStorage: keeps each level's saved data under its name, writes what is dirty
// into the save's data folder (a map of name to tag that outlives the level) and reads it back when asked again.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> dataFolder;

    public DimensionDataStorage(Map<String, CompoundTag> dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        T data = (T) cache.get(name);
        CompoundTag saved = dataFolder.get(name);
        if (data == null && saved != null) {
            // The stand-in has no registries to hand over.
            data = factory.deserializer().apply(saved, null);
            cache.put(name, data);
        }
        return data;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T existing = get(factory, name);
        if (existing != null) {
            return existing;
        }
        T created = factory.constructor().get();
        cache.put(name, created);
        return created;
    }

    /** Writes every dirty data into the data folder, as the server does when it saves the level. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                dataFolder.put(name, data.save(new CompoundTag(), null));
                data.setDirty(false);
            }
        });
    }
}
