package xyz.telleza.contraptionlights.sable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

import xyz.telleza.contraptionlights.light.LightSpace;

/**
 * Finds the enclosed spaces inside a sub-level's plot box.
 *
 * <p>Builds the box as a grid with one byte per cell, marks light-blocking blocks as barriers, floods
 * the free space reachable from the box faces as open, then labels each remaining connected pocket
 * as its own region.</p>
 */
public final class SubLevelEnclosure {

    /**
     * Largest box volume that is processed; larger boxes are rejected.
     */
    private static final long MAX_VOLUME = 2_000_000L;

    /**
     * Most regions that are labelled; further enclosed pockets are treated as open.
     */
    private static final int MAX_REGIONS = 120;

    /**
     * Working cell states. Region ids run from 3 to 122, which fits in a signed byte because
     * MAX_REGIONS is 120.
     */
    private static final byte UNKNOWN = 0;
    private static final byte BARRIER = 1;
    /**
     * Connected to the faces of the box.
     */
    private static final byte OPEN = 2;
    /**
     * First region id in the working grid; stored in the result grid as {@code id - FIRST_REGION + 1}.
     */
    private static final byte FIRST_REGION = 3;

    private SubLevelEnclosure() {
    }

    /**
     * Result of an enclosure build.
     */
    public static final class Result {

        private final int originX;
        private final int originY;
        private final int originZ;
        private final int sizeX;
        private final int sizeY;
        private final int sizeZ;
        /**
         * One bit per cell, in the same index order as the cell grid.
         */
        private final long[] barrier;
        @Nullable
        private final LightSpace.Grid grid;

        Result(
                int originX, int originY, int originZ,
                int sizeX, int sizeY, int sizeZ,
                long[] barrier, @Nullable LightSpace.Grid grid) {
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.barrier = barrier;
            this.grid = grid;
        }

        public int originX() { return originX; }
        public int originY() { return originY; }
        public int originZ() { return originZ; }
        public int sizeX() { return sizeX; }
        public int sizeY() { return sizeY; }
        public int sizeZ() { return sizeZ; }

        /**
         * The enclosed regions, or {@code null} when the box had no enclosed cells.
         */
        @Nullable
        public LightSpace.Grid grid() {
            return grid;
        }

        /**
         * Whether the plot coordinate is inside the enumerated volume.
         */
        public boolean covers(int plotX, int plotY, int plotZ) {
            int lx = plotX - originX;
            int ly = plotY - originY;
            int lz = plotZ - originZ;
            return lx >= 0 && ly >= 0 && lz >= 0 && lx < sizeX && ly < sizeY && lz < sizeZ;
        }

        /**
         * Whether the block at the plot coordinate was marked as a barrier; false outside the volume.
         */
        public boolean isBarrier(int plotX, int plotY, int plotZ) {
            if (!covers(plotX, plotY, plotZ)) {
                return false;
            }
            int at = index(plotX - originX, plotY - originY, plotZ - originZ, sizeX, sizeZ);
            // at >> 6 picks the long and at & 63 picks the bit; cell 130 is bit 2 of word 2.
            return (barrier[at >> 6] & (1L << (at & 63))) != 0L;
        }

        /**
         * Region id at the plot coordinate, or 0 when there is no grid.
         */
        public int regionAt(int plotX, int plotY, int plotZ) {
            return grid == null ? 0 : grid.regionAt(plotX, plotY, plotZ);
        }
    }

    /**
     * A block is a barrier when it is not air and blocks all light.
     */
    public static boolean isBarrier(BlockState state, Level level, BlockPos pos) {
        // Only blocks that stop all light count, so partly light-blocking blocks leave the space
        // passable.
        return !state.isAir() && state.getLightBlock(level, pos) >= 15;
    }

    /**
     * Builds the enclosure of the given inclusive box.
     *
     * @return the enclosure result, or {@code null} when the volume is empty or beyond
     *     {@link #MAX_VOLUME}
     */
    @Nullable
    public static Result build(Level level, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        int sizeX = maxX - minX + 1;
        int sizeY = maxY - minY + 1;
        int sizeZ = maxZ - minZ + 1;
        // The product is taken as a long so it cannot overflow before the limit check. A box of
        // 200 × 100 × 100 is exactly 2,000,000 and is accepted.
        long volume = (long) sizeX * sizeY * sizeZ;
        if (volume <= 0L || volume > MAX_VOLUME) {
            return null;
        }

        byte[] cell = new byte[(int) volume];
        // This rounds up to whole longs: 100 cells need 2.
        long[] barrier = new long[(((int) volume) + 63) >> 6];
        markBarriers(level, cell, barrier, minX, minY, minZ, maxX, maxY, maxZ, sizeX, sizeZ);

        // The queue starts at most 4096 long and doubles as needed. Volume is at least 1, so it
        // holds at least one slot, which label() needs for queue[0].
        int[] queue = new int[Math.min((int) volume, 4096)];
        // Flooding has to come before labelling, so that only sealed pockets are still UNKNOWN.
        queue = floodOpen(cell, queue, sizeX, sizeY, sizeZ);
        int regions = label(cell, queue, sizeX, sizeY, sizeZ);

        LightSpace.Grid grid = regions == 0 ? null : shrink(cell, minX, minY, minZ, sizeX, sizeY, sizeZ);
        return new Result(minX, minY, minZ, sizeX, sizeY, sizeZ, barrier, grid);
    }

    /**
     * Stamps barrier blocks of the loaded chunk sections into the cell grid and the barrier bit set.
     * Missing chunks and empty sections are skipped.
     */
    private static void markBarriers(
            Level level, byte[] cell, long[] barrier,
            int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            int sizeX, int sizeZ) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int cx = minX >> 4; cx <= (maxX >> 4); cx++) {
            int bx0 = Math.max(minX, cx << 4);
            int bx1 = Math.min(maxX, (cx << 4) + 15);
            for (int cz = minZ >> 4; cz <= (maxZ >> 4); cz++) {
                // Cells in unloaded chunks stay UNKNOWN, so they count as free space.
                ChunkAccess chunk = level.getChunk(cx, cz, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }
                int bz0 = Math.max(minZ, cz << 4);
                int bz1 = Math.min(maxZ, (cz << 4) + 15);
                // The box can reach beyond the chunk's height range, and out-of-range section
                // indexes are skipped below.
                int minSection = chunk.getSectionIndex(minY);
                int maxSection = chunk.getSectionIndex(maxY);
                for (int section = minSection; section <= maxSection; section++) {
                    if (section < 0 || section >= chunk.getSectionsCount()) {
                        continue;
                    }
                    LevelChunkSection chunkSection = chunk.getSection(section);
                    if (chunkSection == null || chunkSection.hasOnlyAir()) {
                        continue;
                    }
                    int sectionMinY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(section));
                    int by0 = Math.max(minY, sectionMinY);
                    int by1 = Math.min(maxY, sectionMinY + 15);
                    for (int y = by0; y <= by1; y++) {
                        for (int x = bx0; x <= bx1; x++) {
                            for (int z = bz0; z <= bz1; z++) {
                                // Masking with 15 gives section-local coordinates, including for
                                // negative positions.
                                BlockState state = chunkSection.getBlockState(x & 15, y & 15, z & 15);
                                if (state.isAir() || !isBarrier(state, level, cursor.set(x, y, z))) {
                                    continue;
                                }
                                int at = index(x - minX, y - minY, z - minZ, sizeX, sizeZ);
                                cell[at] = BARRIER;
                                barrier[at >> 6] |= 1L << (at & 63);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks every {@link #UNKNOWN} cell reachable from the faces of the box as {@link #OPEN}.
     */
    private static int[] floodOpen(
            byte[] cell, int[] queue,
            int sizeX, int sizeY, int sizeZ) {
        int size = 0;
        for (int y = 0; y < sizeY; y++) {
            // Only cells with at least one coordinate on the box boundary are seeded.
            boolean edgeY = y == 0 || y == sizeY - 1;
            for (int z = 0; z < sizeZ; z++) {
                boolean edgeZ = edgeY || z == 0 || z == sizeZ - 1;
                for (int x = 0; x < sizeX; x++) {
                    if (!edgeZ && x != 0 && x != sizeX - 1) {
                        continue;
                    }
                    int at = index(x, y, z, sizeX, sizeZ);
                    if (cell[at] == UNKNOWN) {
                        cell[at] = OPEN;
                        if (size == queue.length) {
                            queue = grow(queue);
                        }
                        queue[size++] = at;
                    }
                }
            }
        }
        // spread() can grow the queue, so the returned buffer is passed on to label().
        return spread(cell, queue, size, sizeX, sizeY, sizeZ, OPEN);
    }

    /**
     * Labels every remaining {@link #UNKNOWN} cell into connected components with region ids starting
     * at {@link #FIRST_REGION}. Cells beyond {@link #MAX_REGIONS} regions are marked {@link #OPEN}.
     *
     * @return the number of regions created
     */
    private static int label(byte[] cell, int[] queue, int sizeX, int sizeY, int sizeZ) {
        int regions = 0;
        for (int at = 0; at < cell.length; at++) {
            if (cell[at] != UNKNOWN) {
                continue;
            }
            // Once 120 regions exist, each remaining UNKNOWN cell reaches this branch in turn, so
            // whole further pockets become OPEN.
            if (regions >= MAX_REGIONS) {
                cell[at] = OPEN;
                continue;
            }
            byte id = (byte) (FIRST_REGION + regions);
            regions++;
            cell[at] = id;
            // Earlier queue contents are stale and are overwritten from slot 0.
            queue[0] = at;
            queue = spread(cell, queue, 1, sizeX, sizeY, sizeZ, id);
        }
        return regions;
    }

    /**
     * Breadth-first expansion marking connected {@link #UNKNOWN} cells with {@code value}, consuming
     * the seeded slots of {@code queue} and returning the (possibly grown) buffer. The consumed head
     * of the queue is compacted away once it is large and past the midpoint.
     */
    private static int[] spread(
            byte[] cell, int[] queue, int size,
            int sizeX, int sizeY, int sizeZ, byte value) {
        int layer = sizeX * sizeZ;
        int head = 0;
        while (head < size) {
            int at = queue[head++];
            // This inverts index(). With sizeX 4 and sizeZ 3, at 29 gives x = 1, z = 1, y = 2.
            int x = at % sizeX;
            int rest = at / sizeX;
            int z = rest % sizeZ;
            int y = rest / sizeZ;
            // Only face neighbours connect, so free cells that touch only along an edge or at a
            // corner stay separate.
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
                if (nx < 0 || ny < 0 || nz < 0
                        || nx >= sizeX || ny >= sizeY || nz >= sizeZ) {
                    continue;
                }
                int neighbour = (ny * layer) + (nz * sizeX) + nx;
                if (cell[neighbour] != UNKNOWN) {
                    continue;
                }
                // Cells are marked before they are enqueued, so each cell is queued at most once.
                cell[neighbour] = value;
                if (size == queue.length) {
                    queue = grow(queue);
                }
                queue[size++] = neighbour;
            }
            // Once more than 4096 entries are consumed and they outnumber the unread ones, the
            // unread tail is moved to the front. With head 5000 and size 9000, 4000 entries move
            // to slot 0.
            if (head > 4096 && head + head > size) {
                System.arraycopy(queue, head, queue, 0, size - head);
                size -= head;
                head = 0;
            }
        }
        return queue;
    }

    /**
     * Crops the labelled grid to the bounding box of region cells and renumbers regions to start at
     * 1. Returns {@code null} when no cell belongs to a region.
     */
    @Nullable
    private static LightSpace.Grid shrink(byte[] cell, int minX, int minY, int minZ,
                                          int sizeX, int sizeY, int sizeZ) {
        int loX = sizeX;
        int loY = sizeY;
        int loZ = sizeZ;
        int hiX = -1;
        int hiY = -1;
        int hiZ = -1;
        int layer = sizeX * sizeZ;
        for (int at = 0; at < cell.length; at++) {
            // BARRIER and OPEN are below FIRST_REGION, and region ids stay positive as signed
            // bytes.
            if (cell[at] < FIRST_REGION) {
                continue;
            }
            int x = at % sizeX;
            int rest = at / sizeX;
            int z = rest % sizeZ;
            int y = rest / sizeZ;
            if (x < loX) loX = x;
            if (y < loY) loY = y;
            if (z < loZ) loZ = z;
            if (x > hiX) hiX = x;
            if (y > hiY) hiY = y;
            if (z > hiZ) hiZ = z;
        }
        if (hiX < 0) {
            return null;
        }

        int outX = hiX - loX + 1;
        int outY = hiY - loY + 1;
        int outZ = hiZ - loZ + 1;
        // The layout matches index(): x varies fastest, then z, then y. Cells outside any region
        // stay 0.
        byte[] region = new byte[outX * outY * outZ];
        for (int y = 0; y < outY; y++) {
            for (int z = 0; z < outZ; z++) {
                for (int x = 0; x < outX; x++) {
                    byte value = cell[((y + loY) * layer) + ((z + loZ) * sizeX) + (x + loX)];
                    if (value < FIRST_REGION) {
                        continue;
                    }
                    region[(((y * outZ) + z) * outX) + x] = (byte) (value - FIRST_REGION + 1);
                }
            }
        }
        // The grid origin is in plot coordinates, offset by the cropped minimum.
        return new LightSpace.Grid(minX + loX, minY + loY, minZ + loZ, outX, outY, outZ, region);
    }

    private static int[] grow(int[] queue) {
        int[] larger = new int[queue.length << 1];
        System.arraycopy(queue, 0, larger, 0, queue.length);
        return larger;
    }

    private static int index(int x, int y, int z, int sizeX, int sizeZ) {
        // With sizeX 4 and sizeZ 3, (1, 2, 1) maps to (2·3 + 1)·4 + 1 = 29.
        return (y * sizeZ + z) * sizeX + x;
    }
}
