/*
 * Persists one set of packed block positions per dimension as saved data, written as a single long
 * array under "Positions". get returns the stored instance, or creates one and copies into it any
 * positions still held under the legacy id, marking both dirty so the filled store and the emptied
 * legacy data are written on the next save. Same-package code reaches the live set through
 * positions(); changes made there are saved only once setDirty is called.
 */
package xyz.telleza.contraptionlights.server;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class LightBlockStore extends SavedData {
    private static final String NAME = "contraptionlights_light_blocks";
    /** Legacy id: its positions are migrated once into {@link #NAME} and then cleared. */
    private static final String LEGACY_NAME = "contraptionlights_sublevel_light_blocks";
    private static final String POSITIONS = "Positions";

    private static final SavedData.Factory<LightBlockStore> FACTORY = new SavedData.Factory<>(
            LightBlockStore::new,
            LightBlockStore::load
    );

    private final LongOpenHashSet positions = new LongOpenHashSet();

    /**
     * The plain get either loads the data or finds it already loaded, so the migration branch runs
     * only when nothing exists under NAME yet; afterwards the created store is cached and later
     * calls return early.
     */
    public static LightBlockStore get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        LightBlockStore store = storage.get(FACTORY, NAME);
        if (store != null) {
            return store;
        }
        // Here nothing exists under NAME, so this builds a fresh empty store through the factory.
        store = storage.computeIfAbsent(FACTORY, NAME);
        LightBlockStore legacy = storage.get(FACTORY, LEGACY_NAME);
        if (legacy != null && !legacy.positions.isEmpty()) {
            store.positions.addAll(legacy.positions);
            store.setDirty();
            legacy.positions.clear();
            legacy.setDirty();
        }
        return store;
    }

    private static LightBlockStore load(CompoundTag tag, HolderLookup.Provider registries) {
        LightBlockStore store = new LightBlockStore();
        // A missing tag reads as an empty array, giving an empty store.
        for (long packed : tag.getLongArray(POSITIONS)) {
            store.positions.add(packed);
        }
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Stored in hash-set order; the order carries no meaning and load ignores it.
        tag.putLongArray(POSITIONS, this.positions.toLongArray());
        return tag;
    }

    LongOpenHashSet positions() {
        return this.positions;
    }

    boolean isEmpty() {
        return this.positions.isEmpty();
    }
}
