/*
 * Keeps one LambDynLights behavior per contraption entity id and, while SubLevelMembership reports
 * the entity on a sub-level, a second projected companion. add creates the primary once per id.
 * refreshProjected runs per entity each tick: it switches between plain and projected lighting,
 * feeds the host light snapshot and decides when to mark the footprint for relight. remove and
 * clear undo both behaviors. All four maps are keyed by entity id and are touched only while
 * holding MONITOR.
 */
package xyz.telleza.contraptionlights.lamb;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import xyz.telleza.contraptionlights.compat.SableCompat;
import xyz.telleza.contraptionlights.sable.SubLevelHostRelight;
import xyz.telleza.contraptionlights.sable.SubLevelMembership;

final class ContraptionLightRegistry {
    private static final Int2ObjectMap<ContraptionLightBehavior> behaviorsByEntity = new Int2ObjectOpenHashMap<>();
    private static final Int2ObjectMap<ContraptionLightBehavior> projectedByEntity = new Int2ObjectOpenHashMap<>();
    private static final Int2IntMap hostRelightTicks = new Int2IntOpenHashMap();
    private static final Int2LongMap hostPoseSig = new Int2LongOpenHashMap();
    /**
     * Countdown start for a new companion. The counts 30, 25, 20, 15, 10 and 5 each fire a
     * relight, six in all.
     */
    private static final int RELIGHT_WARMUP_TICKS = 30;
    private static final int RELIGHT_INTERVAL = 5;
    private static final Object MONITOR = new Object();

    private ContraptionLightRegistry() {
    }

    static void add(AbstractContraptionEntity entity) {
        if (!LambBehaviorBridge.isAvailable()) return;
        synchronized (MONITOR) {
            // A second add for the same id does nothing, so each entity keeps one primary.
            if (behaviorsByEntity.containsKey(entity.getId())) return;
            ContraptionLightBehavior behavior = ContraptionLightBehavior.create(entity);
            // create returns null for a contraption without emitting blocks. Nothing is stored
            // then, so a later add scans it again.
            if (behavior != null) {
                behaviorsByEntity.put(entity.getId(), behavior);
                LambBehaviorBridge.add(behavior);
            }
        }
    }

    static void refreshProjected(AbstractContraptionEntity entity, LongSet hostRelightOut,
            SubLevelHostLightSnapshot.Builder hostLightOut) {
        if (!LambBehaviorBridge.isAvailable()) return;
        boolean riding = SableCompat.isLoaded() && SubLevelMembership.isOnSubLevel(entity);
        int id = entity.getId();
        boolean warmupFire = false;
        boolean moved = false;
        synchronized (MONITOR) {
            ContraptionLightBehavior primary = behaviorsByEntity.get(id);
            // Without a primary there is nothing to project, so any companion and counters left
            // for this id are cleared.
            if (primary == null) {
                dropProjected(id);
                hostRelightTicks.remove(id);
                hostPoseSig.remove(id);
                return;
            }
            // Off a sub-level the primary lights normally again, and any companion and its
            // counters are dropped.
            if (!riding) {
                primary.setSuppressed(false);
                ContraptionLightBehavior existing = projectedByEntity.get(id);
                if (existing != null) {
                    dropProjected(id);
                    hostRelightTicks.remove(id);
                    hostPoseSig.remove(id);
                }
                return;
            }
            // On a sub-level the primary adds no light itself: its sources go into the host
            // snapshot and the companion supplies the projected light.
            primary.setSuppressed(true);
            long sig = primary.collectPlotLights(hostLightOut);
            if (projectedByEntity.get(id) == null) {
                ContraptionLightBehavior companion = ContraptionLightBehavior.createProjected(entity);
                if (companion != null) {
                    projectedByEntity.put(id, companion);
                    LambBehaviorBridge.add(companion);
                    hostRelightTicks.put(id, RELIGHT_WARMUP_TICKS);
                }
            }
            // A missing key reads as 0 from the fastutil map, meaning no warmup is running. Each
            // call lowers the count by one and removes it after the call that sees 1. For example,
            // left = 30 fires and stores 29; left = 1 does not fire and is removed.
            int left = hostRelightTicks.get(id);
            if (left != 0) {
                warmupFire = (left % RELIGHT_INTERVAL) == 0;
                if (left <= 1) hostRelightTicks.remove(id);
                else hostRelightTicks.put(id, left - 1);
            }
            // The first call for an id, or any change in the position hash, counts as moved and
            // stores the new hash.
            if (!hostPoseSig.containsKey(id) || hostPoseSig.get(id) != sig) {
                moved = true;
                hostPoseSig.put(id, sig);
            }
        }
        // Marking happens after the lock is released, using only the flags captured under it.
        if (warmupFire || moved) {
            SubLevelHostRelight.markContraptionFootprint(entity, hostRelightOut);
        }
    }

    static void remove(AbstractContraptionEntity entity) {
        synchronized (MONITOR) {
            drop(behaviorsByEntity.remove(entity.getId()));
            dropProjected(entity.getId());
            hostRelightTicks.remove(entity.getId());
            hostPoseSig.remove(entity.getId());
        }
    }

    static void clear() {
        synchronized (MONITOR) {
            behaviorsByEntity.values().forEach(ContraptionLightRegistry::drop);
            behaviorsByEntity.clear();
            projectedByEntity.values().forEach(ContraptionLightRegistry::drop);
            projectedByEntity.clear();
            hostRelightTicks.clear();
            hostPoseSig.clear();
        }
    }

    private static void dropProjected(int entityId) {
        drop(projectedByEntity.remove(entityId));
    }

    /**
     * Marks the behavior removed before taking it out of LambDynLights. Null is ignored, so
     * callers can pass a map removal straight through.
     */
    private static void drop(ContraptionLightBehavior behavior) {
        if (behavior != null) {
            behavior.markRemoved();
            LambBehaviorBridge.remove(behavior);
        }
    }
}
