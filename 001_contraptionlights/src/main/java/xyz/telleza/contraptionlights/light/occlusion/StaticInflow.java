package xyz.telleza.contraptionlights.light.occlusion;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LayerLightEventListener;

import xyz.telleza.contraptionlights.light.BlockLight;
import xyz.telleza.contraptionlights.light.BlockLightChanges;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.sable.SubLevelEnclosure;

/**
 * Per-occluder light fields flooded from the world's block light around each enclosure and from
 * emitters inside its world bounds.
 */
public final class StaticInflow {
    private StaticInflow() {}

    /** Plot boxes (ring included) above this volume get no field. */
    private static final long MAX_VOLUME = 2_100_000L;
    /** Above this volume a field carries no colour seeds. */
    private static final long MAX_SEEDED_VOLUME = 1_000_000L;

    /**
     * One ship's precomputed inflow field. Arrays are plot-local and cover the enclosure box plus a
     * one-cell ring around it.
     */
    public static final class Field {
        final int originX;
        final int originY;
        final int originZ;   // plot coordinate = origin + index
        final int sizeX;
        final int sizeY;
        final int sizeZ;
        final byte[] level;  // null when nothing is lit — the field then contributes 0
        final int[] seed;    // per cell: index into seeds[], -1 = no seed
        final long[] seeds;
        final SubLevelEnclosure.Result walls;
        final double[] pose;
        final int lightGeneration;
        final long computedTick;
        final Long2LongOpenHashMap sectionHash;

        Field(int originX, int originY, int originZ, int sizeX, int sizeY, int sizeZ,
                byte[] level, int[] seed, long[] seeds, SubLevelEnclosure.Result walls, double[] pose,
                int lightGeneration, long computedTick, Long2LongOpenHashMap sectionHash) {
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.level = level;
            this.seed = seed;
            this.seeds = seeds;
            this.walls = walls;
            this.pose = pose;
            this.lightGeneration = lightGeneration;
            this.computedTick = computedTick;
            this.sectionHash = sectionHash;
        }

        /** Flat index for a plot coordinate, or {@code -1} outside the array's box. */
        private int index(int plotX, int plotY, int plotZ) {
            int lx = plotX - originX;
            int ly = plotY - originY;
            int lz = plotZ - originZ;
            if (lx < 0 || ly < 0 || lz < 0 || lx >= sizeX || ly >= sizeY || lz >= sizeZ) {
                return -1;
            }
            // Y-major, then Z, then X; compute builds and walks its arrays in the same layout, so
            // both must change together. With sizeX 4 and sizeZ 3, local cell (1, 2, 1) is (2·3 +
            // 1)·4 + 1 = 29.
            return (ly * sizeZ + lz) * sizeX + lx;
        }

        /** Whether the plot coordinate lies inside the array's box. */
        public boolean covers(int plotX, int plotY, int plotZ) {
            return index(plotX, plotY, plotZ) >= 0;
        }

        /** Whether a coordinate lies inside the box rather than on its one-cell ring. */
        public boolean inside(int plotX, int plotY, int plotZ) {
            int lx = plotX - originX;
            int ly = plotY - originY;
            int lz = plotZ - originZ;
            // Ring cells only hold sampled world light, so lookups through containing() never
            // resolve to them.
            return lx >= 1 && ly >= 1 && lz >= 1
                && lx < sizeX - 1 && ly < sizeY - 1 && lz < sizeZ - 1;
        }

        /** The settled light level at a cell, or {@code -1} outside the box. */
        public int levelAt(int plotX, int plotY, int plotZ) {
            int at = index(plotX, plotY, plotZ);
            if (at < 0) {
                return -1;
            }
            // A field with nothing lit still covers its box: covered but dark cells read 0,
            // uncovered ones read -1.
            return level == null ? 0 : level[at] & 0xFF;
        }

        /**
         * The packed position of the source that supplied a cell's light, or {@link Long#MIN_VALUE}
         * when there is none.
         */
        public long seedAt(int plotX, int plotY, int plotZ) {
            int at = index(plotX, plotY, plotZ);
            // seed is null when colour is off, when the box exceeds MAX_SEEDED_VOLUME, and when
            // nothing is lit.
            if (at < 0 || seed == null || seed[at] < 0) {
                return Long.MIN_VALUE;
            }
            return seeds[seed[at]];
        }

        /** Per-section hashes over the lit cells, keyed by packed section position. */
        public Long2LongMap sectionHashes() {
            return sectionHash;
        }
    }

    /**
     * Replaced whole and never mutated once assigned; readers copy the reference into a local so
     * one call sees a single map.
     */
    private static volatile Map<UUID, Field> fields = Map.of();
    /**
     * Counts calls to tick(); fields record it as computedTick for the recompute throttle.
     */
    private static long tick;

    public static boolean active() {
        return !fields.isEmpty();
    }

    /** The field for one occluder, or {@code null} when there is none. */
    public static Field of(UUID owner) {
        Map<UUID, Field> current = fields;
        return current.isEmpty() ? null : current.get(owner);
    }

    /** Drops all fields. */
    public static void clear() {
        fields = Map.of();
    }

    /**
     * The field resolving a world point, with its plot coordinate written to {@code plotOut} — or
     * {@code null} when no occluder's field contains the point.
     */
    public static Field containing(double x, double y, double z, int[] plotOut) {
        Map<UUID, Field> current = fields;
        if (current.isEmpty()) {
            return null;
        }
        // The first occluder in published order whose world box holds the point and whose field
        // holds the mapped cell wins. plotOut needs three slots and is written only on a hit.
        for (SubLevelOccluders.Occluder occluder : SubLevelOccluders.all()) {
            if (occluder.inside(x, y, z)) {
                Field field = current.get(occluder.owner());
                if (field != null) {
                    int px = Mth.floor(occluder.plotX(x, y, z));
                    int py = Mth.floor(occluder.plotY(x, y, z));
                    int pz = Mth.floor(occluder.plotZ(x, y, z));
                    if (field.inside(px, py, pz)) {
                        plotOut[0] = px;
                        plotOut[1] = py;
                        plotOut[2] = pz;
                        return field;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Recompute every stale field: a new occluder or changed walls recompute at once; a changed pose
     * or light generation recomputes at most every 1 + volume/65536 ticks.
     */
    public static void tick(ClientLevel level) {
        tick++;
        SubLevelOccluders.Occluder[] all = SubLevelOccluders.all();
        Map<UUID, Field> previous = fields;
        if (all.length == 0 || level == null) {
            if (!previous.isEmpty()) {
                fields = Map.of();
            }
            return;
        }
        LayerLightEventListener light;
        try {
            light = level.getLightEngine().getLayerListener(LightLayer.BLOCK);
        } catch (Throwable t) {
            // Leaves the previous fields in place when the light engine can't be reached.
            return;
        }
        int generation = BlockLightChanges.generation();
        Map<UUID, Field> next = new HashMap<>();
        // A count change means the map must be republished even if no field is recomputed, since a
        // vanished owner is otherwise never noticed.
        boolean changed = previous.size() != all.length;
        for (SubLevelOccluders.Occluder occluder : all) {
            Field before = previous.get(occluder.owner());
            Field kept = before;
            // compute returns null for an oversized box; with no previous field needsCompute asks
            // again every tick, and the volume check rejects it before any sampling.
            if (needsCompute(before, occluder, generation)) {
                kept = compute(level, light, occluder, generation);
            }
            if (kept != null) {
                next.put(occluder.owner(), kept);
            }
            // Identity comparison: when every field is reused, fields keeps its old map instance.
            changed |= kept != before;
        }
        if (changed) {
            fields = next;
        }
    }

    private static boolean needsCompute(Field before, SubLevelOccluders.Occluder occluder, int generation) {
        // Walls are compared by identity, so a new Result counts as changed even with equal
        // content.
        if (before == null || before.walls != occluder.walls) {
            return true;
        }
        // Reference equality short-cuts the array comparison, so a pose edited in place within the
        // same array reads as unmoved.
        boolean moved = before.pose != occluder.worldToPlot
            && !Arrays.equals(before.pose, occluder.worldToPlot);
        if (!moved && before.lightGeneration == generation) {
            return false;
        }
        long volume = (long) before.sizeX * before.sizeY * before.sizeZ;
        // The volume includes the ring. A 100×100×100 box waits 1 + 15 = 16 ticks between
        // recomputes; boxes under 65 536 cells may recompute every tick.
        return tick - before.computedTick >= 1L + (volume / 65_536L);   // ~1 tick per 64k cells
    }

    private static Field compute(ClientLevel level, LayerLightEventListener light,
                                 SubLevelOccluders.Occluder occluder, int generation) {
        SubLevelEnclosure.Result walls = occluder.walls();
        // Arrays carry the enclosure box plus a one-cell ring.
        int ox = walls.originX() - 1;
        int oy = walls.originY() - 1;
        int oz = walls.originZ() - 1;
        int sx = walls.sizeX() + 2;
        int sy = walls.sizeY() + 2;
        int sz = walls.sizeZ() + 2;
        // Long arithmetic avoids int overflow before the cap; past the check the volume fits an
        // int. Walls of 10×20×30 give arrays of 12×22×32 = 8448 cells.
        long volumeLong = (long) sx * sy * sz;
        if (volumeLong > MAX_VOLUME) {
            return null;
        }
        int volume = (int) volumeLong;
        boolean coloured = ColorLightFeature.isEnabled() && volumeLong <= MAX_SEEDED_VOLUME;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        byte[] lvl = new byte[volume];
        int[] seed = coloured ? new int[volume] : null;
        if (seed != null) {
            Arrays.fill(seed, -1);
        }
        LongArrayList seeds = new LongArrayList();
        // Buckets by level so the fill settles the highest values first.
        IntArrayList[] buckets = new IntArrayList[16];
        boolean any = false;

        // Ring pass: world block light sampled at each ring cell's world position.
        for (int y = 0; y < sy; y++) {
            // On the bottom or top layer every cell is ring; elsewhere a z-edge row is ring
            // throughout, and other rows only at their two x ends.
            boolean edgeY = y == 0 || y == sy - 1;
            for (int z = 0; z < sz; z++) {
                boolean edgeZ = edgeY || z == 0 || z == sz - 1;
                for (int x = 0; x < sx; x++) {
                    if (!edgeZ && x != 0 && x != sx - 1) {
                        continue;   // only ring cells are sampled
                    }
                    double px = ox + x + 0.5;
                    double py = oy + y + 0.5;
                    double pz = oz + z + 0.5;
                    // Samples the world block under the cell centre, carried through the
                    // plot-to-world pose.
                    cursor.set(Mth.floor(occluder.worldX(px, py, pz)),
                        Mth.floor(occluder.worldY(px, py, pz)),
                        Mth.floor(occluder.worldZ(px, py, pz)));
                    int value;
                    try {
                        value = light.getLightValue(cursor);
                    } catch (Throwable t) {
                        // A failed lookup counts as dark.
                        value = 0;
                    }
                    if (value > 0) {
                        int at = (y * sz + z) * sx + x;
                        lvl[at] = (byte) value;
                        if (seed != null) {
                            // Each lit ring cell gets its own seeds entry with the sampled world
                            // position, so two cells over one world block get two entries.
                            seed[at] = seeds.size();
                            seeds.add(cursor.asLong());
                        }
                        bucket(buckets, value).add(at);
                        any = true;
                    }
                }
            }
        }

        // Emitter pass: light-emitting world blocks within the occluder's world bounds.
        any |= seedEmitters(level, occluder, ox, oy, oz, sx, sy, sz, lvl, seed, seeds, buckets, cursor);

        WorldWalls.Reader terrain = WorldWalls.reader();   // once for the whole fill, never per cell
        // Only with terrain walls within one block of the world bounds does the fill test cells
        // against terrain.
        boolean terrainNear = terrain != null && terrain.anyWalls(
            Mth.floor(occluder.minX) - 1, Mth.floor(occluder.minY) - 1, Mth.floor(occluder.minZ) - 1,
            Mth.floor(occluder.maxX) + 1, Mth.floor(occluder.maxY) + 1, Mth.floor(occluder.maxZ) + 1);

        // Stays empty when nothing is lit, so sectionHashes() never returns null.
        Long2LongOpenHashMap hashes = new Long2LongOpenHashMap();
        if (!any) {
            // Nothing lit: a field without level arrays and with no section hashes.
            return new Field(ox, oy, oz, sx, sy, sz, null, null, null, walls,
                occluder.worldToPlot(), generation, tick, hashes);
        }

        // Bucketed flood fill from the seeds, losing one level per step, blocked by the
        // enclosure's own barriers and by terrain walls.
        int layer = sx * sz;
        // A level-1 cell would spread 0, so the loop stops at 2. Descending order settles a cell
        // before its bucket is reached; new entries go to bucket value - 1, never the list being
        // walked.
        for (int value = 15; value >= 2; value--) {
            IntArrayList queue = buckets[value];
            if (queue == null) {
                continue;
            }
            for (int k = 0; k < queue.size(); k++) {
                int at = queue.getInt(k);
                // A cell can sit in several buckets when a seed or a brighter neighbour raised it
                // after it was queued.
                if ((lvl[at] & 0xFF) != value) {
                    continue;   // stale entry: the cell settled at another level
                }
                // Inverse of the flat index (y·sz + z)·sx + x.
                int x = at % sx;
                int rest = at / sx;
                int z = rest % sz;
                int y = rest / sz;
                int spread = value - 1;
                for (int face = 0; face < 6; face++) {
                    int nx = x;
                    int ny = y;
                    int nz = z;
                    switch (face) {
                        case 0 -> nx--;
                        case 1 -> nx++;
                        case 2 -> ny--;
                        case 3 -> ny++;
                        case 4 -> nz--;
                        default -> nz++;
                    }
                    if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz) {
                        continue;
                    }
                    int n = ny * layer + nz * sx + nx;
                    // Skip neighbours already at least as bright.
                    if ((lvl[n] & 0xFF) >= spread) {
                        continue;
                    }
                    int bx = ox + nx;
                    int by = oy + ny;
                    int bz = oz + nz;
                    // Barriers are tested in plot coordinates, terrain at the cell centre mapped
                    // to world. Blocked cells are never written here, though a seed may still sit
                    // on one.
                    if (walls.isBarrier(bx, by, bz)) {
                        continue;
                    }
                    if (terrainNear && terrain.wall(Mth.floor(occluder.worldX(bx + 0.5, by + 0.5, bz + 0.5)),
                        Mth.floor(occluder.worldY(bx + 0.5, by + 0.5, bz + 0.5)),
                        Mth.floor(occluder.worldZ(bx + 0.5, by + 0.5, bz + 0.5)))) {
                        continue;
                    }
                    // Each cell settles at the highest source level minus steps over unblocked
                    // paths.
                    lvl[n] = (byte) spread;
                    if (seed != null) {
                        // Inherits the source's seeds index, so seedAt reports the original world
                        // position.
                        seed[n] = seed[at];
                    }
                    // Level-1 cells are stored but not queued, as they spread nothing.
                    if (spread >= 2) {
                        bucket(buckets, spread).add(n);
                    }
                }
            }
        }

        // Section hashes over the lit cells; the value mixes cell position and level so any cell
        // becoming or ceasing to be lit perturbs it.
        for (int at = 0; at < volume; at++) {
            int value = lvl[at] & 0xFF;
            if (value == 0) {
                continue;
            }
            int x = at % sx;
            int rest = at / sx;
            int z = rest % sz;
            int y = rest / sz;
            int bx = ox + x;
            int by = oy + y;
            int bz = oz + z;
            // Keys use plot coordinates, not world ones; >> 4 and & 15 stay correct for negative
            // coordinates.
            long key = SectionPos.asLong(bx >> 4, by >> 4, bz >> 4);
            // Packs the 12-bit position within the section and the 4-bit level into 0–65 535, one
            // value per cell and level. Cell (1, 2, 3) at level 7 gives (256 + 32 + 3)·16 + 7 =
            // 4663.
            long local = (((bx & 15) << 8) | ((by & 15) << 4) | (bz & 15)) * 16L + value;
            // A missing key reads as 0 and the product wraps on overflow. Cells arrive in (y, z,
            // x) order, so a section's hash depends only on its lit cells and levels, not on the
            // box extent.
            hashes.put(key, hashes.get(key) * 1_000_003L + local);
        }

        return new Field(ox, oy, oz, sx, sy, sz, lvl, seed,
            seed == null ? null : seeds.toLongArray(), walls,
            occluder.worldToPlot(), generation, tick, hashes);
    }

    /** Seeds every block with positive light emission within the occluder's world bounds, mapped into cell space. */
    private static boolean seedEmitters(ClientLevel level, SubLevelOccluders.Occluder occluder,
                                        int ox, int oy, int oz, int sx, int sy, int sz,
                                        byte[] lvl, int[] seed, LongArrayList seeds,
                                        IntArrayList[] buckets, BlockPos.MutableBlockPos cursor) {
        return scanEmitters(level, Mth.floor(occluder.minX), Mth.floor(occluder.minY), Mth.floor(occluder.minZ),
            Mth.floor(occluder.maxX), Mth.floor(occluder.maxY), Mth.floor(occluder.maxZ), cursor,
            (x, y, z, state, emission) -> {
                double wx = x + 0.5;
                double wy = y + 0.5;
                double wz = z + 0.5;
                // Block centre mapped from world into plot space, then made relative to the array
                // origin; emitters landing on the ring are kept.
                int px = Mth.floor(occluder.plotX(wx, wy, wz)) - ox;
                int py = Mth.floor(occluder.plotY(wx, wy, wz)) - oy;
                int pz = Mth.floor(occluder.plotZ(wx, wy, wz)) - oz;
                if (px < 0 || py < 0 || pz < 0 || px >= sx || py >= sy || pz >= sz) {
                    return false;   // maps outside the box
                }
                int at = (py * sz + pz) * sx + px;
                // Only raises a cell; a dimmer emitter leaves the brighter level and seed, and a
                // replaced bucket entry is later skipped as stale.
                if ((lvl[at] & 0xFF) >= emission) {
                    return false;
                }
                lvl[at] = (byte) emission;
                if (seed != null) {
                    seed[at] = seeds.size();
                    seeds.add(cursor.asLong());
                }
                bucket(buckets, emission).add(at);
                return true;
            });
    }

    /** Receives one emitter found by {@link #scanEmitters}, with the cursor at its position; returns whether it was used. */
    @FunctionalInterface
    public interface EmitterSink {
        boolean accept(int x, int y, int z, BlockState state, int emission);
    }

    /**
     * Hands every loaded block with positive light emission in the inclusive world box to the sink. Returns
     * whether the sink used any of them.
     */
    public static boolean scanEmitters(ClientLevel level, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                                       BlockPos.MutableBlockPos cursor, EmitterSink sink) {
        int minSection = level.getMinSection();
        int sections = level.getSectionsCount();
        boolean any = false;
        // Bounds are inclusive; >> 4 floors negative coordinates into the right chunk and section.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                // false requests no loading; unloaded columns come back null and are skipped.
                LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
                if (chunk == null) {
                    continue;
                }
                for (int cy = minY >> 4; cy <= maxY >> 4; cy++) {
                    // Section indices count from the level's lowest section; sections outside the
                    // build height are skipped.
                    int index = cy - minSection;
                    if (index < 0 || index >= sections) {
                        continue;
                    }
                    LevelChunkSection section = chunk.getSection(index);
                    if (section == null || section.hasOnlyAir() || !section.maybeHas(BlockLight::mayEmit)) {
                        continue;   // sections without possible emitters are skipped whole
                    }
                    int x0 = Math.max(minX, cx << 4);
                    int x1 = Math.min(maxX, (cx << 4) + 15);
                    int y0 = Math.max(minY, cy << 4);
                    int y1 = Math.min(maxY, (cy << 4) + 15);
                    int z0 = Math.max(minZ, cz << 4);
                    int z1 = Math.min(maxZ, (cz << 4) + 15);
                    for (int y = y0; y <= y1; y++) {
                        for (int z = z0; z <= z1; z++) {
                            for (int x = x0; x <= x1; x++) {
                                BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                                if (!BlockLight.mayEmit(state)) {
                                    continue;
                                }
                                cursor.set(x, y, z);
                                // cursor must hold the world position before the emission is asked
                                // for.
                                int emission = state.getLightEmission(level, cursor);
                                if (emission > 0) {
                                    any |= sink.accept(x, y, z, state, emission);
                                }
                            }
                        }
                    }
                }
            }
        }
        return any;
    }

    /**
     * Lists are created on first use; value must lie in 0–15.
     */
    private static IntArrayList bucket(IntArrayList[] buckets, int value) {
        IntArrayList list = buckets[value];
        if (list == null) {
            list = buckets[value] = new IntArrayList();
        }
        return list;
    }
}
