package xyz.telleza.contraptionlights.sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

/**
 * Server-side sub-level lighting: keeps static light blocks placed at each sub-level's moved position,
 * driven by Sable's real server sub-level containers.
 *
 * <p>For every sub-level in a level it caches the set of light emitters inside the plot, rescanning only
 * when something changed — first appearance, a block change recorded in {@link SableServerDirtyTracker},
 * or the sub-level's bounds changing. Each server tick it recomputes the world-space light positions
 * and reconciles the placed light blocks against them. The placed positions are kept in
 * {@link SableLightBlockStore}.
 */
public class SableServerLightBlockManager {
    /**
     * Cap on a plot's block volume for a full scan, so a degenerate bounds can't stall the server.
     */
    private static final long MAX_SCAN_VOLUME = 2_000_000L;

    /**
     * Parallel-array cache of a sub-level's light emitters: plot-local position and emission per entry,
     * so placement can recompute world positions from the sub-level's logical pose.
     */
    private record LightSet(int[] x, int[] y, int[] z, int[] luminance) {
    }

    /**
     * Per-dimension state: cached emitter sets, and the plot bounds seen at the last check.
     */
    private static final class LevelCache {
        final Map<UUID, LightSet> lights = new HashMap<>();
        final Map<UUID, int[]> lastBounds = new HashMap<>();
    }

    private static final Map<ResourceKey<Level>, LevelCache> caches = new HashMap<>();
    /**
     * Once set, every level's tick returns early; no method in this class clears it.
     */
    private static boolean disabled;

    /**
     * Runs once per server level per tick. Wrapped so one bad sub-level disables the whole integration
     * rather than crashing the server tick.
     */
    public static void onServerTick(ServerLevel level) {
        if (disabled) {
            return;
        }

        try {
            tick(level);
        } catch (Throwable t) {
            disabled = true;
            // Only the failing level's cache is dropped; the placed light blocks stay recorded in
            // the store.
            caches.remove(level.dimension());
            ContraptionLights.LOGGER.error("Sable server light-block integration disabled after an error", t);
        }
    }

    /**
     * Drops a level's cache so a rejoin rebuilds light from a fresh scan. Safe when the integration
     * never ran this session.
     */
    public static void onLevelUnload(ServerLevel level) {
        caches.remove(level.dimension());
    }

    private static void tick(ServerLevel level) {
        // Fetched before the config check so the toggle-off path can still remove blocks placed
        // earlier.
        SableLightBlockStore store = SableLightBlockStore.get(level);

        if (!ContraptionLightsConfigs.server().enableSubLevelLightBlock.get()) {
            if (!store.isEmpty()) {
                // Toggled off: clear the placed blocks, then stop caching until it turns back on.
                clearAll(level, store);
            }
            // Dropping the cache forces a full rescan of every sub-level when the option turns
            // back on.
            caches.remove(level.dimension());
            return;
        }

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            // No container: placed blocks are left as they are until a later tick.
            return;
        }

        LevelCache cache = caches.computeIfAbsent(level.dimension(), k -> new LevelCache());
        int lowerLimit = ContraptionLightsConfigs.server().minLightBlockEmission.get();

        // World-space desired light positions, max luminance per block.
        Long2IntOpenHashMap desired = new Long2IntOpenHashMap();
        // A default of 0 lets the brightest-wins comparison treat an absent block as dark.
        desired.defaultReturnValue(0);
        Set<UUID> present = new HashSet<>();

        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            UUID id = subLevel.getUniqueId();
            LevelPlot plot = subLevel.getPlot();

            if (!isReady(plot)) {
                // A sub-level that is not ready stays out of present, so its cache entry is
                // dropped and its lights removed this tick.
                continue;
            }

            present.add(id);

            boolean firstSight = !cache.lights.containsKey(id);
            boolean dirty = SableServerDirtyTracker.isDirty(id);

            // A full read is needed on first sight, when any block changed since the last read,
            // or when the plot bounds changed.
            if (firstSight || dirty || boundsChanged(cache, id, plot)) {
                // Cleared before scanning so a change recorded after this point triggers another
                // rescan.
                SableServerDirtyTracker.clearDirty(id);
                LightSet set = scan(level, plot, lowerLimit);
                if (set == null) {
                    // No set means no lights for this sub-level; with no cache entry, firstSight
                    // stays true and it is rescanned each tick.
                    cache.lights.remove(id);
                    continue;
                }

                cache.lights.put(id, set);
            }

            // Unchanged sub-levels skip the scan but are still projected every tick, since their
            // pose may have moved.
            LightSet set = cache.lights.get(id);
            if (set != null) {
                addDesired(subLevel, set, desired);
            }
        }

        // Drop state for sub-levels that left the container so their blocks get removed.
        cache.lights.keySet().retainAll(present);
        cache.lastBounds.keySet().retainAll(present);
        // Dirty entries of departed sub-levels would otherwise stay in the tracker.
        SableServerDirtyTracker.retainOnly(present);

        reconcile(level, store, desired);
    }

    /**
     * Projects a cached light set through the sub-level's logical pose into world block positions,
     * keeping the brightest emission per block.
     */
    private static void addDesired(ServerSubLevel subLevel, LightSet set, Long2IntOpenHashMap desired) {
        Pose3dc pose = subLevel.logicalPose();

        for (int i = 0; i < set.x.length; i++) {
            // Projects the block centre; e.g. plot block (2,0,0) under a pure translation of
            // (10.3,64,0) has centre (12.8,64.5,0.5), floored to world block (12,64,0).
            Vec3 world = pose.transformPosition(new Vec3(set.x[i] + 0.5, set.y[i] + 0.5, set.z[i] + 0.5));

            long key = BlockPos.asLong(Mth.floor(world.x), Mth.floor(world.y), Mth.floor(world.z));
            // Light blocks hold levels 0 to 15, so a higher emission is clamped to 15.
            int luminance = Math.min(15, set.luminance[i]);
            // Emitters landing in the same world block keep the brighter one, e.g. 12 and 14 give
            // 14.
            if (luminance > desired.get(key)) {
                desired.put(key, luminance);
            }
        }
    }

    /**
     * Places a light block where one is desired, refreshes ones whose emission changed, and removes ones
     * no sub-level needs any more — all recorded in the store so they can be found again later.
     */
    private static void reconcile(ServerLevel level, SableLightBlockStore store, Long2IntOpenHashMap desired) {
        LongOpenHashSet placed = store.positions();
        boolean changed = false;

        // Remove placed lights that are no longer desired.
        for (var it = placed.iterator(); it.hasNext(); ) {
            long key = it.nextLong();
            if (!desired.containsKey(key)) {
                BlockPos pos = BlockPos.of(key);
                // The block is cleared only if it is still a light block; the position is
                // forgotten either way.
                if (level.getBlockState(pos).is(Blocks.LIGHT)) {
                    // UPDATE_CLIENTS alone sends the change to clients without notifying
                    // neighbouring blocks.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                it.remove();
                changed = true;
            }
        }

        // Place or refresh desired lights.
        for (var entry : desired.long2IntEntrySet()) {
            long key = entry.getLongKey();
            int luminance = entry.getIntValue();
            BlockPos pos = BlockPos.of(key);
            BlockState existing = level.getBlockState(pos);

            // Only air is replaced, so a sub-level never overwrites world blocks; an occupied spot
            // simply gets no light.
            if (existing.isAir()) {
                level.setBlock(pos, lightState(luminance), Block.UPDATE_CLIENTS);
                // add returns false for a position already recorded, so a block kept from last
                // tick doesn't mark the store changed.
                changed |= placed.add(key);
            } else if (existing.is(Blocks.LIGHT) && placed.contains(key)) {
                // Rewritten only when the level differs, to avoid a block update every tick.
                if (existing.getValue(LightBlock.LEVEL) != luminance) {
                    level.setBlock(pos, lightState(luminance), Block.UPDATE_CLIENTS);
                }
            }

            // Any other block already there, a light block not recorded as ours included: leave it,
            // don't mark it ours so we never remove what we didn't place.
        }

        if (changed) {
            // Only changes to the recorded set need saving; level refreshes alone do not.
            store.setDirty();
        }
    }

    /**
     * Toggle-off path: removes every placed light and empties the store.
     */
    private static void clearAll(ServerLevel level, SableLightBlockStore store) {
        for (var it = store.positions().iterator(); it.hasNext(); ) {
            BlockPos pos = BlockPos.of(it.nextLong());
            if (level.getBlockState(pos).is(Blocks.LIGHT)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        // Forgets every position, including ones whose block was no longer a light block.
        store.positions().clear();
        store.setDirty();
    }

    private static BlockState lightState(int luminance) {
        return Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, luminance);
    }

    /**
     * Returns true (and records the new bounds) when a sub-level's plot bounds differ from the last
     * recorded bounds, so the caller re-scans and keeps the cached light set in sync with the plot. A
     * call with no bounds recorded yet also returns true.
     */
    private static boolean boundsChanged(LevelCache cache, UUID id, LevelPlot plot) {
        var b = plot.getBoundingBox();
        int[] current = {b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()};
        // put records the new bounds and returns the old ones, so every call updates the cache
        // even when it returns false.
        int[] previous = cache.lastBounds.put(id, current);
        return previous == null || !Arrays.equals(previous, current);
    }

    /**
     * A plot is worth scanning only once it has real, non-empty bounds.
     */
    private static boolean isReady(LevelPlot plot) {
        if (plot == null) {
            return false;
        }
        BoundingBox3ic bounds = plot.getBoundingBox();

        // Bounds are inclusive; a box with min above max on any axis counts as empty.
        return bounds != null && bounds.maxX() >= bounds.minX() && bounds.maxY() >= bounds.minY() && bounds.maxZ() >= bounds.minZ();
    }

    /**
     * Walks the plot's block region and collects every light emitter at or above the lower limit, or
     * returns null for an empty or oversized plot. Emission uses the server level's
     * {@code getLightEmission} so modded lights count.
     */
    private static LightSet scan(ServerLevel level, LevelPlot plot, int lowerLimit) {
        BoundingBox3ic bounds = plot.getBoundingBox();
        // Inclusive bounds, so +1 per axis; the long cast avoids int overflow, e.g. 200×100×200 =
        // 4,000,000, above the cap.
        long volume = (long) (bounds.maxX() - bounds.minX() + 1) * (bounds.maxY() - bounds.minY() + 1) * (bounds.maxZ() - bounds.minZ() + 1);

        if (volume <= 0L || volume > MAX_SCAN_VOLUME) {
            return null;
        }

        IntArrayList xs = new IntArrayList();
        IntArrayList ys = new IntArrayList();
        IntArrayList zs = new IntArrayList();
        IntArrayList luminances = new IntArrayList();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    int luminance = level.getBlockState(cursor.set(x, y, z)).getLightEmission(level, cursor);
                    // The > 0 check keeps unlit blocks out even when the lower limit is 0 or
                    // below.
                    if (luminance > 0 && luminance >= lowerLimit) {
                        xs.add(x);
                        ys.add(y);
                        zs.add(z);
                        luminances.add(luminance);
                    }
                }
            }
        }

        return new LightSet(xs.toIntArray(), ys.toIntArray(), zs.toIntArray(), luminances.toIntArray());
    }
}
