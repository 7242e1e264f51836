package xyz.telleza.contraptionlights.server;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.Long2IntMaps;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMaps;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.network.PacketDistributor;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

/**
 * Places server-side lights as real {@code light} blocks.
 *
 * <p>Sources {@linkplain #offer offer} candidate positions for the current tick, or
 * {@linkplain #hold hold} sources of their own, which lapse once they have not been refreshed for
 * {@link #LEASE_TICKS} ticks; {@link #release} drops a held source at once. Each tick a reconcile pass
 * turns the candidates into placed {@code light} blocks at the requested level — placing into air, and
 * into source water (waterlogged) — and removes placed blocks that are no longer wanted. Placed positions
 * persist in the {@link LightBlockStore}.
 *
 * <p>Whenever the source of a placed light changes, players with the mod's channel are sent the update.
 * Server tick only.
 */
public final class ServerLightBlocks {
    /** A held source lapses once more than this many ticks have passed since its last report. */
    private static final int LEASE_TICKS = 2;
    /** Largest desired set that is merged, and most upserts or removals per sources packet. */
    private static final int MERGE_LIMIT = 32 * 1024;
    /**
     * These are the offsets within Manhattan distance 1 to 2, each with its hop count: 6 at one
     * hop and 18 at two, 24 in all.
     */
    private static final int[][] MERGE_OFFSETS = mergeOffsets(2);

    private static final Map<ResourceKey<Level>, LevelState> STATES = new HashMap<>();

    private ServerLightBlocks() {}

    private static final class Held {
        long pos;
        /** Packed luminance (bits 32+) and source block id. */
        long packed;
        long stamp;
    }

    private static final class LevelState {
        /** Candidates offered since the last tick: pos -> packed luminance and block id. */
        final Long2LongOpenHashMap offers = new Long2LongOpenHashMap();
        /** Self-tracked sources by owner identity. */
        final Map<Object, Held> held = new IdentityHashMap<>();
        /** Reconcile scratch. */
        final Long2LongOpenHashMap desired = new Long2LongOpenHashMap();
        /** pos -> source block id of the placed lights, as last sent to players. */
        final Long2IntOpenHashMap synced = new Long2IntOpenHashMap();
        /** An error freezes this dimension's server lights until reload. */
        boolean failed;

        LevelState() {
            // A default of -1 makes the first put for a position return a value that differs from
            // the stored source id, so new positions are sent as upserts.
            synced.defaultReturnValue(-1);
        }
    }

    /**
     * Offers a glow candidate for the current tick. When several sources reach the same position the
     * brightest wins; on a tie the first offer stays.
     */
    public static void offer(ServerLevel level, long pos, int luminance, int source) {
        if (luminance <= 0) return;
        long packed = pack(luminance, source);
        Long2LongOpenHashMap offers = state(level).offers;
        long existing = offers.get(pos);
        // A map lookup returns 0 for an absent position. The strict comparison keeps the earlier
        // offer on a luminance tie.
        if (existing == 0 || luminanceOf(existing) < luminanceOf(packed)) offers.put(pos, packed);
    }

    /** Rolls a self-tracked source forward; its candidate expires after {@link #LEASE_TICKS}. */
    public static void hold(ServerLevel level, Object owner, long pos, int luminance, BlockState source) {
        if (luminance <= 0) {
            // A non-positive luminance ends the hold instead of storing it.
            release(level, owner);
            return;
        }

        Held held = state(level).held.computeIfAbsent(owner, key -> new Held());
        held.pos = pos;
        held.packed = pack(luminance, Block.getId(source));
        held.stamp = level.getGameTime();
    }

    public static void release(ServerLevel level, Object owner) {
        // A plain get is used so that releasing in an untouched dimension allocates no state.
        var state = STATES.get(level.dimension());
        if (state != null) state.held.remove(owner);
    }

    /**
     * Registers an existing, loaded {@code light} block as a tracked placement; its source refresh waits
     * for {@link #tick}.
     */
    public static void adopt(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos) || !level.getBlockState(pos).is(Blocks.LIGHT)) return;

        var store = LightBlockStore.get(level);
        // The store is marked dirty only when the position was not already tracked.
        if (store.positions().add(pos.asLong())) store.setDirty();
    }

    /**
     * Reconciles placed light blocks toward the desired set and refreshes the player sources. An error
     * freezes the dimension instead of failing the server and removes the lights already placed.
     */
    public static void tick(ServerLevel level) {
        var state = STATES.get(level.dimension());
        var store = LightBlockStore.get(level);
        if (state == null) {
            // A stored, non-empty placement set with no state still has to be reconciled so that
            // lights no longer offered are removed.
            if (store.isEmpty()) return; // untouched level, no state to allocate for it
            state = state(level);
        }

        if (state.failed) {
            // Offers are cleared even while frozen so they do not pile up across ticks.
            state.offers.clear();
            return;
        }
        try {
            reconcile(level, state, store);
        } catch (Throwable t) {
            state.failed = true;
            ContraptionLights.LOGGER.error(
                    "Server light blocks stopped in {} after an error until the dimension reloads; removing the ones already placed",
                    level.dimension().location(), t);
            removeAll(level, state, store);
        } finally {
            // Offers are valid for one tick only, whether reconcile succeeded or not.
            state.offers.clear();
        }
    }

    /** Drops a dimension's state. */
    public static void reset(ServerLevel level) {
        STATES.remove(level.dimension());
    }

    /**
     * Seeds a joining player with the current placed set in a full snapshot. Players without the channel
     * get nothing.
     */
    public static void syncTo(ServerPlayer player) {
        if (!player.connection.hasChannel(LightBlockSourcesPayload.TYPE)) return;

        var state = STATES.get(player.serverLevel().dimension());
        // Without a state or any synced light there is nothing to seed, so no packet is sent.
        if (state == null || state.synced.isEmpty()) return;

        var upserts = new LongArrayList(state.synced.size());
        var sources = new IntArrayList(state.synced.size());
        for (var entry : Long2IntMaps.fastIterable(state.synced)) {
            upserts.add(entry.getLongKey());
            sources.add(entry.getIntValue());
        }
        // The full flag on the first packet replaces whatever the player held before.
        for (var payload : payloads(true, upserts, sources, new LongArrayList()))
            PacketDistributor.sendToPlayer(player, payload);
    }

    private static void reconcile(ServerLevel level, LevelState state, LightBlockStore store) {
        var config = ContraptionLightsConfigs.server();

        // Desired set: offers, plus held sources that are still leased and outshine the offer at their position.
        var desired = state.desired;
        desired.clear();
        desired.putAll(state.offers);
        long now = level.getGameTime();
        for (var held = state.held.values().iterator(); held.hasNext();) {
            var entry = held.next();
            // A source stamped at tick t is still leased at t+2 and dropped at t+3.
            if (now - entry.stamp > LEASE_TICKS) {
                held.remove();
                continue;
            }

            long at = desired.get(entry.pos);
            if (at == 0 || luminanceOf(at) < luminanceOf(entry.packed))
                desired.put(entry.pos, entry.packed);
        }

        merge(desired, config.lightBlockMergeTolerance.get());

        int budget = config.maxLightBlockChangesPerTick.get();
        // A budget of zero or less means there is no limit.
        if (budget <= 0) budget = Integer.MAX_VALUE;

        var placed = store.positions();
        boolean placedChanged = false;
        var pos = new BlockPos.MutableBlockPos();

        // Remove undesired placements first. Positions that are not loaded this tick stay tracked.
        for (var it = placed.iterator(); it.hasNext() && budget > 0;) {
            long at = it.nextLong();
            if (desired.containsKey(at)) continue;

            pos.set(at);
            if (!level.isLoaded(pos)) continue;

            var current = level.getBlockState(pos);
            if (current.is(Blocks.LIGHT)) {
                // A waterlogged light turns back into water, any other into air. A position no longer
                // holding a light is dropped from tracking untouched.
                level.setBlock(pos, cleared(current), Block.UPDATE_CLIENTS);
                budget--;
            }
            // The position is untracked even if it no longer holds a light, so it is not checked
            // again.
            it.remove();
            placedChanged = true;
        }

        for (var entry : Long2LongMaps.fastIterable(desired)) {
            if (budget <= 0) break;

            long at = entry.getLongKey();
            pos.set(at);
            // Out-of-height and unloaded positions are skipped without being tracked, and they are
            // retried on the next tick.
            if (level.isOutsideBuildHeight(pos) || !level.isLoaded(pos)) continue;

            int luminance = luminanceOf(entry.getLongValue());
            var current = level.getBlockState(pos);
            boolean tracked = placed.contains(at);

            BlockState target;
            if (current.is(Blocks.LIGHT)) {
                // Only adjust lights we placed; any other light block is left alone.
                if (!tracked || current.getValue(LightBlock.LEVEL) == luminance) continue;

                target = current.setValue(LightBlock.LEVEL, luminance);
            } else if (current.isAir()) {
                target = light(luminance, false);
            } else if (current.is(Blocks.WATER) && current.getFluidState().isSource()) {
                // Source water becomes a waterlogged light.
                target = light(luminance, true);
            } else {
                // Anything else: stop tracking the position rather than retry it every tick.
                if (tracked) {
                    placed.remove(at);
                    placedChanged = true;
                }
                continue;
            }

            level.setBlock(pos, target, Block.UPDATE_CLIENTS);
            budget--;
            // Only a newly tracked position dirties the store, because a level change alone does
            // not alter the saved position set.
            placedChanged |= placed.add(at);
        }

        if (placedChanged) store.setDirty();
        sync(level, state, placed, desired);
    }

    /**
     * Sends players with the channel the placed lights whose source changed and the ones that were
     * removed.
     */
    private static void sync(ServerLevel level, LevelState state, LongOpenHashSet placed, Long2LongOpenHashMap desired) {
        var upserts = new LongArrayList();
        var sources = new IntArrayList();
        var removed = new LongArrayList();

        for (var entry : Long2LongMaps.fastIterable(desired)) {
            long key = entry.getLongKey();
            // Desired positions that were not placed, because the budget ran out or the block was
            // unsuitable, are not sent.
            if (!placed.contains(key)) continue;

            int source = sourceOf(entry.getLongValue());
            // The put returns the previous source, or -1 for a new position, so only new or
            // changed sources are sent.
            if (state.synced.put(key, source) != source) {
                upserts.add(key);
                sources.add(source);
            }
        }
        // Anything sent earlier whose position has left the placed set is reported as removed.
        for (var it = state.synced.keySet().iterator(); it.hasNext();) {
            long at = it.nextLong();
            if (!placed.contains(at)) {
                it.remove();
                removed.add(at);
            }
        }
        if (upserts.isEmpty() && removed.isEmpty()) return;

        // One or more packets per player, depending on the delta size.
        for (var payload : payloads(false, upserts, sources, removed)) {
            for (var player : level.players())
                if (player.connection.hasChannel(LightBlockSourcesPayload.TYPE))
                    PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Builds packets of at most {@code MERGE_LIMIT} upserts and {@code MERGE_LIMIT} removals. At least one
     * packet is always built, and only the first one carries the full flag.
     */
    private static List<LightBlockSourcesPayload> payloads(boolean full, LongArrayList upserts, IntArrayList sources, LongArrayList removed) {
        var result = new ArrayList<LightBlockSourcesPayload>();
        // This is the ceiling of the larger list over MERGE_LIMIT, with a minimum of one. For
        // example, 40000 upserts and 0 removals give 2 packets, and the second packet carries
        // upserts 32768 to 39999 and an empty removal array.
        int parts = Math.max(1, Math.max((upserts.size() + MERGE_LIMIT - 1) / MERGE_LIMIT,
                (removed.size() + MERGE_LIMIT - 1) / MERGE_LIMIT));
        for (int part = 0; part < parts; part++) {
            int from = Math.min(upserts.size(), part * MERGE_LIMIT);
            int to = Math.min(upserts.size(), from + MERGE_LIMIT);
            int fromRemoved = Math.min(removed.size(), part * MERGE_LIMIT);
            int toRemoved = Math.min(removed.size(), fromRemoved + MERGE_LIMIT);
            // Only the first packet carries the full flag, so a receiver resets at most once per
            // snapshot.
            result.add(new LightBlockSourcesPayload(full && part == 0,
                    upserts.subList(from, to).toLongArray(), sources.subList(from, to).toIntArray(),
                    removed.subList(fromRemoved, toRemoved).toLongArray()));
        }
        return result;
    }

    /**
     * Drops candidates that a brighter kept neighbour within two steps already covers, allowing up to
     * {@code tolerance} levels of loss.
     */
    private static void merge(Long2LongOpenHashMap desired, int tolerance) {
        int size = desired.size();
        if (size < 2) return;                             // nothing to fold into anything
        // Above MERGE_LIMIT the candidates are kept unmerged rather than sorted.
        if (size > MERGE_LIMIT) return;                   // too many candidates to merge

        long[] keys = new long[size];
        int[] levels = new int[size];
        int[] order = new int[size];
        int idx = 0;
        for (var offer : Long2LongMaps.fastIterable(desired)) {
            keys[idx] = offer.getLongKey();
            levels[idx] = luminanceOf(offer.getLongValue());
            order[idx] = idx;
            idx++;
        }

        // Brightest first, so any kept neighbour is at least as bright as the candidate being
        // tested. Key order breaks ties, so the same input always merges the same way.
        IntArrays.quickSort(order, (a, b) -> levels[a] != levels[b]
                ? Integer.compare(levels[b], levels[a])
                : Long.compare(keys[a], keys[b])); // lower key wins a luminance tie, deterministic

        var kept = new Long2IntOpenHashMap(size);
        // The keys were copied into arrays first, so removing from desired here does not disturb
        // this iteration.
        for (int o : order) {
            long pos = keys[o];
            int x = BlockPos.getX(pos), y = BlockPos.getY(pos), z = BlockPos.getZ(pos);
            int level = levels[o];
            int need = level - tolerance;
            boolean covered = false;

            // Offsets run in ascending step order, so the nearest kept neighbours are checked first.
            for (int[] offset : MERGE_OFFSETS) {
                int neighbor = kept.get(BlockPos.asLong(x + offset[0], y + offset[1], z + offset[2]));
                // Neighbour luminance minus hop count must still reach the candidate's level minus
                // the tolerance. For example, a kept 14 two hops away leaves 12, which covers a 13
                // at tolerance 1. A kept value of 0 means absent, since stored levels are at least
                // 1.
                if (neighbor > 0 && neighbor - offset[3] >= need) {
                    covered = true;
                    break;
                }
            }

            if (covered) desired.remove(pos);
            else kept.put(pos, level);
        }
    }

    private static int[][] mergeOffsets(int radius) {
        var offsets = new ArrayList<int[]>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int hops = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (hops > 0 && hops <= radius) offsets.add(new int[] {dx, dy, dz, hops});
                }
            }
        }
        // The sort is stable, so offsets with equal hop counts keep the loop order.
        offsets.sort((a, b) -> Integer.compare(a[3], b[3]));
        return offsets.toArray(new int[0][]);
    }

    private static void removeAll(ServerLevel level, LevelState state, LightBlockStore store) {
        // This has its own guard, so a second failure during cleanup is logged and does not escape
        // tick.
        try {
            var pos = new BlockPos.MutableBlockPos();
            for (var it = store.positions().iterator(); it.hasNext();) {
                pos.set(it.nextLong());
                // Unloaded positions stay in the store, and their blocks are left in place.
                if (!level.isLoaded(pos)) continue;

                var current = level.getBlockState(pos);
                if (current.is(Blocks.LIGHT)) level.setBlock(pos, cleared(current), Block.UPDATE_CLIENTS);
                it.remove();
            }
            store.setDirty();
            // Held sources are cleared so nothing renews them while the dimension is frozen.
            state.held.clear();
            // Players are told of the removed lights, so neither they nor a joining player keep them.
            sync(level, state, store.positions(), new Long2LongOpenHashMap());
        } catch (Throwable t) {
            ContraptionLights.LOGGER.error("Could not remove server light blocks in {}", level.dimension().location(), t);
        }
    }

    private static BlockState light(int luminance, boolean waterlogged) {
        return Blocks.LIGHT.defaultBlockState()
                .setValue(LightBlock.LEVEL, luminance)
                .setValue(BlockStateProperties.WATERLOGGED, waterlogged);
    }

    /** The state a removed light reverts to: water if it was waterlogged, air otherwise. */
    private static BlockState cleared(BlockState light) {
        return light.getValue(BlockStateProperties.WATERLOGGED)
                ? Blocks.WATER.defaultBlockState()
                : Blocks.AIR.defaultBlockState();
    }

    private static LevelState state(ServerLevel level) {
        return STATES.computeIfAbsent(level.dimension(), key -> new LevelState());
    }

    /** Luminance (capped at 15) in the upper 32 bits, source block id in the lower 32. */
    private static long pack(int luminance, int source) {
        // The source id is masked to 32 bits so a negative id cannot sign-extend into the
        // luminance half. Because offer and hold reject luminance 0, every packed value has a
        // nonzero upper half and is never 0, which lets 0 from a map lookup mean "no entry".
        return ((long) Math.min(15, luminance) << 32) | (source & 0xFFFFFFFFL);
    }

    private static int luminanceOf(long packed) {
        // The unsigned shift returns the capped luminance, 0 to 15.
        return (int) (packed >>> 32);
    }

    private static int sourceOf(long packed) {
        return (int) packed;
    }
}
