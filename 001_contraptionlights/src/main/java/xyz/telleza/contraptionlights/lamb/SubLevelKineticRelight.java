package xyz.telleza.contraptionlights.lamb;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

/**
 * Publication point for sections to relight after kinetic changes: a publisher hands over a set
 * of section positions, a consumer reads it through {@link #pending()} and empties the slot with
 * {@link #clear()}. Last write wins.
 */
public final class SubLevelKineticRelight {
    private static volatile LongSet pending;

    /** Counts publications of non-empty sets. */
    private static volatile long generation;

    private SubLevelKineticRelight() {}

    /** Publish a set of sections; a null or empty set clears any unconsumed one. */
    public static void publish(LongSet sections) {
        LongSet next = sections == null || sections.isEmpty() ? null : sections;
        pending = next;
        if (next != null) {
            generation++;
        }
    }

    /** The published set, or an empty set when nothing is pending. */
    public static LongSet pending() {
        LongSet p = pending;
        return p != null ? p : LongSets.emptySet();
    }

    public static long generation() {
        return generation;
    }

    /** Empty the slot. */
    public static void clear() {
        pending = null;
    }
}
