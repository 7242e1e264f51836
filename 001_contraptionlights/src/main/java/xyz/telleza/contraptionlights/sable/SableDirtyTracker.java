package xyz.telleza.contraptionlights.sable;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records which blocks of each sub-level have changed since that sub-level's light was last built, so
 * the build can re-read just those blocks instead of rescanning the whole volume.
 *
 * <p>Drained on the client tick by two readers, {@link SableSubLevelLightManager} and
 * {@code SubLevelVeilLighting}, each from its own queue so that each sees every change. Per-sublevel
 * sets are concurrent so the producer and consumer never need a shared lock.
 */
public final class SableDirtyTracker {
    /**
     * The outer map is concurrent too, so racing producers still get a single set per sub-level
     * from computeIfAbsent.
     */
    private static final Map<UUID, Set<Long>> pending = new ConcurrentHashMap<>();
    /** Sub-levels a plot chunk loaded into late; the next pass rescans them whole. */
    private static final Set<UUID> reloads = ConcurrentHashMap.newKeySet();
    /** Sub-levels with a change or reload not yet drained by {@code SubLevelVeilLighting}. */
    private static final Set<UUID> veilDirty = ConcurrentHashMap.newKeySet();

    private SableDirtyTracker() {
    }

    /**
     * Marks the block at {@code packedPos} (local plot coords) as changed on the given sub-level.
     */
    public static void recordChange(UUID subLevelId, long packedPos) {
        pending.computeIfAbsent(subLevelId, id -> ConcurrentHashMap.newKeySet()).add(packedPos);
        veilDirty.add(subLevelId);
    }

    /**
     * A plot chunk of the sub-level loaded after its last scan, which skipped it; the next pass must
     * read the whole sub-level again.
     */
    public static void recordReload(UUID subLevelId) {
        reloads.add(subLevelId);
        veilDirty.add(subLevelId);
    }

    /** Returns and clears whether a reload was recorded for the sub-level. */
    public static boolean drainReload(UUID subLevelId) {
        return reloads.remove(subLevelId);
    }

    /**
     * Returns and clears the set of changed blocks for a sub-level, or {@code null} if none recorded
     * since the last drain.
     */
    public static Set<Long> drain(UUID subLevelId) {
        // remove hands the whole set to the caller at once; changes recorded afterwards go into a
        // fresh set for the next drain.
        return pending.remove(subLevelId);
    }

    /**
     * The Veil reader's drain: returns and clears whether any block change or reload was recorded for
     * the sub-level since its last drain; it rescans the whole sub-level on either.
     */
    public static boolean drainVeil(UUID subLevelId) {
        return veilDirty.remove(subLevelId);
    }

    /** The Veil reader's {@link #retainOnly}. */
    public static void retainOnlyVeil(Set<UUID> present) {
        veilDirty.retainAll(present);
    }

    /**
     * Drops any pending changes for a sub-level — used when its light set is rebuilt from scratch.
     */
    public static void drop(UUID subLevelId) {
        pending.remove(subLevelId);
        reloads.remove(subLevelId);
    }

    /**
     * Drops entries for sub-levels that are no longer present.
     */
    public static void retainOnly(Set<UUID> present) {
        // Removing through the key-set view deletes the map entries themselves.
        pending.keySet().retainAll(present);
        reloads.retainAll(present);
    }

    public static void clear() {
        pending.clear();
        reloads.clear();
        veilDirty.clear();
    }
}
