package xyz.telleza.contraptionlights.sable;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records which blocks of each sub-level have changed since that sub-level's server light set was last
 * read, so the server tick knows which sub-levels need a rescan.
 *
 * <p>Checked on the server tick (see {@link SableServerLightBlockManager}). Per-sublevel sets are
 * concurrent so the producer and consumer never need a shared lock.
 */
public final class SableServerDirtyTracker {
    /**
     * The outer map is concurrent too, so racing producers still get a single set per sub-level.
     */
    private static final Map<UUID, Set<Long>> pending = new ConcurrentHashMap<>();

    private SableServerDirtyTracker() {
    }

    /**
     * Marks the block at {@code packedPos} (local plot coords) as changed on the given sub-level.
     */
    public static void recordChange(UUID subLevelId, long packedPos) {
        pending.computeIfAbsent(subLevelId, id -> ConcurrentHashMap.newKeySet()).add(packedPos);
    }

    /**
     * Whether a sub-level has any changed blocks since its set was last read.
     */
    public static boolean isDirty(UUID subLevelId) {
        // Reads without removing, so one change keeps the sub-level dirty until clearDirty runs.
        Set<Long> changes = pending.get(subLevelId);
        return changes != null && !changes.isEmpty();
    }

    /**
     * Clears the changed-block set for a sub-level before its set is read again (a rescan reads the
     * whole volume, so nothing needs replaying).
     */
    public static void clearDirty(UUID subLevelId) {
        // A change recorded after this call lands in a new set and marks the sub-level dirty
        // again.
        pending.remove(subLevelId);
    }

    /**
     * Drops entries for sub-levels that are no longer present.
     */
    public static void retainOnly(Set<UUID> present) {
        pending.keySet().retainAll(present);
    }

    public static void clear() {
        pending.clear();
    }
}
