// Stand-in for Minecraft's DimensionDataStorage: SavedData by name, loaded from the stored tags.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Reads and writes tags in a map the server serializes, where Minecraft keeps a file per name
 * under data.
 */
public class DimensionDataStorage {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() { };

    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> stored;

    public DimensionDataStorage(Map<String, CompoundTag> stored) {
        this.stored = stored;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, n -> stored.containsKey(n)
                ? factory.deserializer().apply(stored.get(n), REGISTRIES)
                : factory.constructor().get());
    }

    /** Writes every dirty SavedData through its save and returns all stored tags. */
    public Map<String, CompoundTag> save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                stored.put(name, data.save(new CompoundTag(), REGISTRIES));
                data.setDirty(false);
            }
        });
        return stored;
    }
}
