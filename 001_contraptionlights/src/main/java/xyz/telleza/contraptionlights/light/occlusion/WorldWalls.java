package xyz.telleza.contraptionlights.light.occlusion;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

/**
 * The static <b>world</b> occluders behind {@link #enabled world wall occlusion} - the terrain walls {@link LightPathFlood}
 * floods over (the moving half is {@link SubLevelOccluders}).
 *
 * <p>These live in the block grid itself and the flood reads them one cell at a time through a
 * {@link Reader}, which caches the last chunk section it looked up. Changes to the walls (block
 * updates, a chunk arriving) are recorded as <em>deltas</em> until they are cleared.
 *
 * <p>All of it reads the client's <em>render</em> level, never the server.
 */
public final class WorldWalls {
    // Block updates that changed wall membership since the changes were last cleared.
    private static final LongOpenHashSet changedBlocks = new LongOpenHashSet();
    // Render chunks that loaded since the changes were last cleared (key: chunkX << 32 | chunkZ).
    private static final LongOpenHashSet changedChunks = new LongOpenHashSet();

    private WorldWalls() {
    }

    /**
     * Whether world walls occlude, as set in the client config.
     */
    public static boolean enabled() {
        // Before the client config exists this reads as disabled, so nothing floods and no changes
        // are recorded.
        return ContraptionLightsConfigs.client() != null && ContraptionLightsConfigs.client().isWorldWallOcclusion();
    }

    /**
     * Whether a blockstate at {@code pos} is an opaque wall to light - the same test
     * {@link Reader#wall} applies.
     */
    public static boolean isWall(final BlockState state, final BlockGetter level, final BlockPos pos) {
        // Only fully opaque blocks count: the state must occlude and block the full light level of
        // 15. Air is rejected before the level is queried.
        return !state.isAir() && state.canOcclude() && state.getLightBlock(level, pos) >= 15;
    }

    /**
     * Whether anything observes block updates: world walls or sub-level walls both flood, so both
     * need the changes. When nothing floods the hooks stay cold, so a disabled feature costs this
     * test alone.
     */
    private static boolean tracking() {
        // A non-empty sub-level occluder list keeps tracking on even when world walls are
        // disabled.
        return enabled() || SubLevelOccluders.all().length != 0;
    }

    /**
     * A fresh reader over the live render chunks, or {@code null} when no world is loaded.
     */
    static Reader reader() {
        final ClientLevel level = Minecraft.getInstance().level;
        return level == null ? null : new Reader(level);
    }

    /**
     * A block of the render world changed: a wall appeared or vanished -> the flood may route light
     * differently. A swap between two walls changes nothing (membership, not identity, is what the
     * flood reads).
     */
    public static void blockChanged(final BlockGetter level, final BlockPos pos, final BlockState before, final BlockState after) {
        // The same state instance on both sides means nothing changed. Returning here keeps a
        // block update cheap when nothing floods.
        if (before == after || !tracking()) {
            return;
        }
        // Only a change in wall membership is recorded. Both states are tested at the same
        // position.
        if (isWall(before, level, pos) != isWall(after, level, pos)) {
            changedBlocks.add(pos.asLong());
        }
    }

    /**
     * A render chunk loaded: its walls appeared without any block update.
     */
    public static void chunkLoaded(final int chunkX, final int chunkZ) {
        if (tracking()) {
            // The low half is masked so a negative chunkZ does not sign-extend over chunkX. For
            // example, chunkX 1 and chunkZ -1 give 0x00000001_FFFFFFFF.
            changedChunks.add((long) chunkX << 32 | chunkZ & 0xFFFFFFFFL);
        }
    }

    static boolean hasChanges() {
        return !changedBlocks.isEmpty() || !changedChunks.isEmpty();
    }

    /**
     * Whether any recorded change lies within {@code radius} of ({@code x},{@code y},{@code z}) -
     * i.e. within a flood that ran with that radius.
     */
    static boolean touches(final int x, final int y, final int z, final int radius) {
        // The changed block must lie inside the axis-aligned cube of half-width radius. This is a
        // linear scan over every recorded block.
        for (final long pos : changedBlocks) {
            if (Math.abs(BlockPos.getX(pos) - x) <= radius
                    && Math.abs(BlockPos.getY(pos) - y) <= radius
                    && Math.abs(BlockPos.getZ(pos) - z) <= radius) {
                return true;
            }
        }
        if (!changedChunks.isEmpty()) {
            // An arithmetic shift floors negative coordinates too: -1 >> 4 is chunk -1, not 0.
            // Height is ignored because a chunk load covers the whole column.
            final int x0 = (x - radius) >> 4;
            final int x1 = (x + radius) >> 4;
            final int z0 = (z - radius) >> 4;
            final int z1 = (z + radius) >> 4;
            for (final long chunk : changedChunks) {
                // This is the inverse of the chunkLoaded key: an arithmetic shift for the high
                // half, and truncation for the low half.
                final int chunkX = (int) (chunk >> 32);
                final int chunkZ = (int) chunk;
                if (chunkX >= x0 && chunkX <= x1 && chunkZ >= z0 && chunkZ <= z1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Forgets every recorded change.
     */
    static void clearChanges() {
        changedBlocks.clear();
        changedChunks.clear();
    }

    /**
     * Where light leaving a particle actually starts: the particle's cell, unless it stands in a
     * wall, in which case the root is moved to an open 6-neighbour.
     *
     * <p>The neighbours are tried nearest face first (by distance from the particle to that face of
     * its cell); the first one that is not a wall wins.
     *
     * <p>Writes the chosen cell into {@code out}. When all six neighbours are walls, the particle's
     * own cell stays.
     */
    static void startCell(final double x, final double y, final double z, final int[] out) {
        // floor, not a cast, so negative coordinates land in the right cell: -0.5 gives cell -1.
        final int cx = (int) Math.floor(x);
        final int cy = (int) Math.floor(y);
        final int cz = (int) Math.floor(z);
        out[0] = cx;
        out[1] = cy;
        out[2] = cz;

        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        final Reader reader = new Reader(level);
        if (!reader.wall(cx, cy, cz)) {
            return;
        }

        // These are fractions in [0, 1) inside the cell, giving the distance to the low face of
        // each axis.
        final double fx = x - cx;
        final double fy = y - cy;
        final double fz = z - cz;
        // 6 directions, a bitmask of the ones tried so far - nearest exit first
        int tried = 0;
        // Selection by nearest face: each pass picks the untried direction with the smallest gap.
        // Ties go to the lower index because the comparison is strict. For example, fx = 0.1 tries
        // -x first.
        for (int step = 0; step < 6; step++) {
            int best = -1;
            double bestGap = Double.MAX_VALUE;
            for (int dir = 0; dir < 6; dir++) {
                if ((tried & 1 << dir) != 0) {
                    continue;
                }
                final double gap = switch (dir) {
                    case 0 -> fx;
                    case 1 -> 1 - fx;
                    case 2 -> fy;
                    case 3 -> 1 - fy;
                    case 4 -> fz;
                    default -> 1 - fz;
                };
                if (gap < bestGap) {
                    bestGap = gap;
                    best = dir;
                }
            }
            // best is never -1 here, because every untried gap is at most 1.
            tried |= 1 << best;
            final int nx = cx + (best == 0 ? -1 : best == 1 ? 1 : 0);
            final int ny = cy + (best == 2 ? -1 : best == 3 ? 1 : 0);
            final int nz = cz + (best == 4 ? -1 : best == 5 ? 1 : 0);
            if (!reader.wall(nx, ny, nz)) {
                out[0] = nx;
                out[1] = ny;
                out[2] = nz;
                return;
            }
        }
    }

    /**
     * Floods from ({@code x},{@code y},{@code z}) within {@code radius} around the world walls.
     * {@code null} when no world is loaded or no section near the root holds a wall.
     */
    static LightPathFlood flood(final int x, final int y, final int z, final int radius) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        final Reader reader = new Reader(level);
        // no wall anywhere near the root => nothing to flood around; checked per section before any
        // per-cell work
        if (!reader.anyWalls(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius)) {
            return null;
        }
        // The method reference keeps this one reader for the whole flood, so its section cache
        // spans all lookups.
        return LightPathFlood.fill(x, y, z, radius, reader::wall);
    }

    /**
     * Reads render-world walls with a one-section cache: consecutive lookups in the same 16³
     * section skip the chunk access below it.
     */
    static final class Reader {
        private final ClientLevel level;
        private final int minSection;
        private final int sectionCount;
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        /**
         * This sentinel equals a real key only for section (-2^21, 0, 0), so the first lookup
         * practically always loads.
         */
        private long lastKey = Long.MIN_VALUE;
        private LevelChunkSection last;

        Reader(final ClientLevel level) {
            this.level = level;
            this.minSection = level.getMinSection();
            this.sectionCount = level.getSectionsCount();
        }

        private LevelChunkSection section(final int sx, final int sy, final int sz) {
            final int index = sy - this.minSection;
            // Section indices start at the level's lowest section, not at y = 0.
            if (index < 0 || index >= this.sectionCount) {
                return null; // above/below the build height: air
            }
            // live and non-blocking: the render chunk is the one that occludes
            final LevelChunk chunk = this.level.getChunkSource().getChunk(sx, sz, false);
            if (chunk == null) {
                return null;
            }
            final LevelChunkSection section = chunk.getSection(index);
            // An all-air section is returned as null, so wall() skips the block lookup entirely.
            return section == null || section.hasOnlyAir() ? null : section;
        }

        /**
         * Whether any section overlapping the cell range may hold an occluder at all.
         */
        boolean anyWalls(final int x0, final int y0, final int z0, final int x1, final int y1, final int z1) {
            for (int sx = x0 >> 4; sx <= x1 >> 4; sx++) {
                for (int sy = y0 >> 4; sy <= y1 >> 4; sy++) {
                    for (int sz = z0 >> 4; sz <= z1 >> 4; sz++) {
                        final LevelChunkSection section = section(sx, sy, sz);
                        // This tests canOcclude only, which is weaker than isWall. A true result
                        // may still lead to a flood that finds no wall.
                        if (section != null && section.maybeHas(BlockBehaviour.BlockStateBase::canOcclude)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        boolean wall(final int x, final int y, final int z) {
            final int sx = x >> 4;
            final int sy = y >> 4;
            final int sz = z >> 4;
            // 22+20+22 bits is exactly a long: unambiguous keys, no sign bleed
            final long key = ((long) (sx & 0x3FFFFF) << 42) | ((long) (sy & 0xFFFFF) << 22) | (sz & 0x3FFFFF);
            if (key != this.lastKey) {
                this.lastKey = key;
                this.last = section(sx, sy, sz);
            }
            final LevelChunkSection section = this.last;
            if (section == null) {
                return false;
            }
            final BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
            // The cursor is reused to avoid an allocation per cell. Its position is overwritten on
            // every call.
            return isWall(state, this.level, this.cursor.set(x, y, z));
        }
    }
}
