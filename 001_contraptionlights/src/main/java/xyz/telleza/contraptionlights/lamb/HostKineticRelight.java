/*
 * Shares one published set of section keys between threads, plus a generation counter that rises
 * on each non-empty publish.
 */
package xyz.telleza.contraptionlights.lamb;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

public final class HostKineticRelight {

    private static volatile LongSet pending;
    private static volatile long generation;

    private HostKineticRelight() {
    }

    public static void publish(LongSet sections) {
        // Null or empty input clears the slot without bumping the generation.
        LongSet next = (sections == null || sections.isEmpty()) ? null : sections;
        pending = next;
        if (next != null) generation++;
    }

    public static LongSet pending() {
        LongSet p = pending;
        return p != null ? p : LongSets.emptySet();
    }

    public static long generation() {
        return generation;
    }

    public static void clear() {
        pending = null;
    }
}
