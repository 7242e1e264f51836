package xyz.telleza.contraptionlights.light.color;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.minecraft.core.SectionPos;

/**
 * Sections queued for relighting. Sections are collected into a building set, which
 * {@link #commit()} swaps in as the {@link #pending} set while advancing a generation counter, so
 * readers can tell that the pending set changed.
 */
public final class ColorKineticRelight {
    private static final Object LOCK = new Object();

    private static LongOpenHashSet building;
    private static volatile LongSet pending;
    private static volatile long generation;

    private ColorKineticRelight() {
    }

    /** Queues one section; duplicates coalesce in the set. */
    public static void add(int sectionX, int sectionY, int sectionZ) {
        synchronized (LOCK) {
            // A null building set means nothing has been queued since the last commit or clear.
            if (building == null) {
                building = new LongOpenHashSet();
            }
            building.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
        }
    }

    /**
     * Swaps the building set in as {@link #pending} and advances the generation once when
     * any section was queued.
     */
    public static void commit() {
        LongOpenHashSet next;
        synchronized (LOCK) {
            // The set is taken and nulled under the lock, so later adds start a new set and the
            // published one is never added to again.
            next = building;
            building = null;
        }
        // An empty commit keeps the previous pending set and generation.
        if (next != null && !next.isEmpty()) {
            pending = next;
            generation++;
        }
    }

    /** The last committed sections; empty when nothing was committed. */
    public static LongSet pending() {
        LongSet p = pending;
        // Callers always get a set, never null.
        return p != null ? p : LongSets.emptySet();
    }

    /**
     * Queue generation. Changes exactly when {@link #commit()} publishes a new pending set.
     */
    public static long generation() {
        return generation;
    }

    /** Drops the pending and building sections. */
    public static void clear() {
        synchronized (LOCK) {
            building = null;
        }
        // clear does not change the generation, so readers watching the generation only see
        // commits.
        pending = null;
    }
}
