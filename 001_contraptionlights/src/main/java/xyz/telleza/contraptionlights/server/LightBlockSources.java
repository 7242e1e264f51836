package xyz.telleza.contraptionlights.server;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Client-side replicated light block sources. */
public final class LightBlockSources {
    // Ticks a removed source is kept before it is dropped from the snapshot.
    private static final int RETIRE_TICKS = 40;

    /**
     * Replaced wholesale, never edited after publishing, so readers can take one local reference
     * without locking. A missing key reads as -1.
     */
    private static volatile Long2IntOpenHashMap snapshot = empty();
    // Positions whose recorded source changed since the last drain.
    private static final LongArrayList PENDING = new LongArrayList();
    // Removed sources keep their explicit state for a short grace window, keyed to the tick they expire.
    private static final Long2IntOpenHashMap RETIRING = new Long2IntOpenHashMap();
    private static int ticks;

    private LightBlockSources() {
    }

    public static void receive(LightBlockSourcesPayload payload) {
        Long2IntOpenHashMap current = snapshot;
        Long2IntOpenHashMap next;
        if (payload.full()) {
            // A full resync drops every recorded position, so all of them are marked changed.
            PENDING.addAll(current.keySet());
            RETIRING.clear();
            next = empty();
        } else {
            next = new Long2IntOpenHashMap(current);
            next.defaultReturnValue(-1);
        }
        // Removals are delayed RETIRE_TICKS ticks rather than applied. In a full payload `next` is
        // still empty here, so its removals are ignored.
        for (long key : payload.removed()) {
            if (next.containsKey(key)) {
                RETIRING.put(key, ticks + RETIRE_TICKS);
            }
        }
        long[] positions = payload.positions();
        int[] sources = payload.sources();
        // Surplus entries in the longer array are ignored.
        int count = Math.min(positions.length, sources.length);
        for (int i = 0; i < count; i++) {
            // Re-sending a position cancels its pending retirement.
            RETIRING.remove(positions[i]);
            // put returns -1 for a new key, so new positions always count as changed, and
            // unchanged ones don't.
            if (next.put(positions[i], sources[i]) != sources[i]) {
                PENDING.add(positions[i]);
            }
        }
        snapshot = next;
    }

    public static void tick() {
        ticks++;
        if (RETIRING.isEmpty()) {
            return;
        }
        Long2IntOpenHashMap next = null;
        LongIterator keys = RETIRING.keySet().iterator();
        while (keys.hasNext()) {
            long key = keys.nextLong();
            // Comparing the difference stays correct when `ticks` wraps past Integer.MAX_VALUE.
            if (ticks - RETIRING.get(key) < 0) {
                continue;
            }
            keys.remove();
            // Copies only when at least one entry expires.
            if (next == null) {
                next = new Long2IntOpenHashMap(snapshot);
                next.defaultReturnValue(-1);
            }
            next.remove(key);
            PENDING.add(key);
        }
        if (next != null) {
            snapshot = next;
        }
    }

    /** The original source state recorded here for a {@code light} block, or {@code null} for
     *  any other block. */
    @Nullable
    public static BlockState sourceAt(BlockState state, BlockPos pos) {
        if (!state.is(Blocks.LIGHT)) {
            return null;
        }
        Long2IntOpenHashMap current = snapshot;
        if (current.isEmpty()) {
            return null;
        }
        int id = current.get(pos.asLong());
        // Covers both the -1 default for unknown positions and id 0.
        if (id <= 0) {
            return null;
        }
        BlockState source = Block.stateById(id);
        // An air source carries no emission; fall through to normal handling.
        return source.isAir() ? null : source;
    }

    /**
     * The caller owns the returned copy. It may repeat a position that changed more than once.
     */
    public static LongArrayList drainChanged() {
        LongArrayList changed = new LongArrayList(PENDING);
        PENDING.clear();
        return changed;
    }

    public static boolean hasChanged() {
        return !PENDING.isEmpty();
    }

    public static void clear() {
        snapshot = empty();
        PENDING.clear();
        RETIRING.clear();
    }

    private static Long2IntOpenHashMap empty() {
        Long2IntOpenHashMap map = new Long2IntOpenHashMap();
        map.defaultReturnValue(-1);
        return map;
    }
}
