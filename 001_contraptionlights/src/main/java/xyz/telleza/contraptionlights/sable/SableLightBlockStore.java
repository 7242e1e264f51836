package xyz.telleza.contraptionlights.sable;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-side bookkeeping for the light blocks the sub-level lighting integration has placed in a
 * level, so they can be found again and removed when no longer needed.
 *
 * <p>One instance lives per level in its data storage, so it saves and loads with the level.
 */
public class SableLightBlockStore extends SavedData {
    /**
     * Data-storage name; changing it leaves light blocks recorded under the old name untracked.
     */
    private static final String NAME = "contraptionlights_sublevel_light_blocks";
    private static final String POSITIONS = "Positions";

    private final LongOpenHashSet positions = new LongOpenHashSet();

    /**
     * Gets (or creates) the store for a level.
     */
    public static SableLightBlockStore get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(SableLightBlockStore::new, SableLightBlockStore::load), NAME);
    }

    private static SableLightBlockStore load(CompoundTag tag, HolderLookup.Provider registries) {
        SableLightBlockStore store = new SableLightBlockStore();
        // Duplicates in the saved array collapse in the set; a missing tag reads as an empty
        // array.
        for (long packed : tag.getLongArray(POSITIONS)) {
            store.positions.add(packed);
        }
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Positions are packed BlockPos longs, written in hash-set order.
        tag.putLongArray(POSITIONS, positions.toLongArray());
        return tag;
    }

    /**
     * Returns the live set itself, so callers that change it must call setDirty for the change to
     * be saved.
     */
    LongOpenHashSet positions() {
        return positions;
    }

    boolean isEmpty() {
        return positions.isEmpty();
    }
}
