/*
 * Maps world positions to packed long "spaces": a published entry's id plus a region byte from its
 * grid, or OPEN when no entry covers the point. A publisher replaces the whole entry array through
 * publish or clear, and readers take one snapshot of that volatile array per lookup. at first
 * tests each grid at the raw block coordinates, then maps the point through each entry's
 * world-to-plot transform. A generation counter changes when the published shape changes, and a
 * per-thread override set by beginQuery and endQuery replaces the result of queryAt.
 */
package xyz.telleza.contraptionlights.light;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class LightSpace {

    public static final long OPEN = 0L;

    /**
     * The region fills the low 20 bits of a space, and the entry id plus one fills the bits above
     * it.
     */
    private static final int REGION_BITS = 20;
    private static final long REGION_MASK = (1L << REGION_BITS) - 1;

    /**
     * A box of per-block region bytes in plot coordinates, starting at the origin and spanning
     * size blocks on each axis.
     */
    public static final class Grid {

        private final int originX;
        private final int originY;
        private final int originZ;
        private final int sizeX;
        private final int sizeY;
        private final int sizeZ;

        /**
         * Laid out Y-major, then Z, then X, so its length must be at least sizeX*sizeY*sizeZ; this
         * is not checked.
         */
        private final byte[] region;

        public Grid(final int originX, final int originY, final int originZ,
                    final int sizeX, final int sizeY, final int sizeZ, final byte[] region) {
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.region = region;
        }

        public int regionAt(final int plotX, final int plotY, final int plotZ) {
            final int lx = plotX - this.originX;
            final int ly = plotY - this.originY;
            final int lz = plotZ - this.originZ;
            // Outside the box the result is 0, which every caller treats as no region.
            if (lx < 0 || ly < 0 || lz < 0 || lx >= this.sizeX || ly >= this.sizeY || lz >= this.sizeZ) return 0;
            // Example with sizeX=4 and sizeZ=3, at local (1,1,2): index (1*3+2)*4+1=21. Masking
            // with 0xFF reads the byte as unsigned, so a stored -1 gives 255.
            return this.region[(ly * this.sizeZ + lz) * this.sizeX + lx] & 0xFF;
        }

        public int originX() {
            return this.originX;
        }

        public int originY() {
            return this.originY;
        }

        public int originZ() {
            return this.originZ;
        }

        public int sizeX() {
            return this.sizeX;
        }

        public int sizeY() {
            return this.sizeY;
        }

        public int sizeZ() {
            return this.sizeZ;
        }
    }

    /**
     * worldToPlot is read as a row-major 3x4 affine matrix (indices 0 to 11), and the six bounds
     * form a world box used to skip the transform for distant points.
     */
    public static final class Entry {

        final int id;
        final Grid grid;
        final double[] worldToPlot;
        final double minX;
        final double minY;
        final double minZ;
        final double maxX;
        final double maxY;
        final double maxZ;

        public int id() {
            return this.id;
        }

        public Grid grid() {
            return this.grid;
        }

        /**
         * worldBounds must be ordered min X, Y, Z then max X, Y, Z. worldToPlot is stored by
         * reference, not copied.
         */
        public Entry(final int id, final Grid grid, final double[] worldToPlot, final double[] worldBounds) {
            this.id = id;
            this.grid = grid;
            this.worldToPlot = worldToPlot;
            this.minX = worldBounds[0];
            this.minY = worldBounds[1];
            this.minZ = worldBounds[2];
            this.maxX = worldBounds[3];
            this.maxY = worldBounds[4];
            this.maxZ = worldBounds[5];
        }
    }

    /**
     * Always replaced as a whole array and never written in place, so a reader's snapshot stays
     * consistent.
     */
    private static volatile Entry[] entries = new Entry[0];
    private static volatile boolean active;
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /**
     * Sentinel meaning no per-thread override, distinct from OPEN.
     */
    private static final long NONE = ~0L;

    private LightSpace() {
    }

    public static boolean isActive() {
        return active;
    }

    public static int generation() {
        return GENERATION.get();
    }

    /**
     * Callers compare generation() values to detect stale results. clear() bumps it only when
     * something had been published, and publish() when an entry's id, grid or pose changed.
     */
    public static void invalidate() {
        GENERATION.incrementAndGet();
    }

    public static void publish(final List<Entry> published) {
        // Copying the list into an array means later edits to the caller's list cannot reach
        // readers.
        final Entry[] array = published.isEmpty() ? new Entry[0] : published.toArray(new Entry[0]);
        final boolean same = sameShape(entries, array);
        entries = array;
        active = array.length > 0;
        // Republishing identical entries every frame leaves the generation unchanged, so cached
        // results stay valid.
        if (!same) invalidate();
    }

    private static boolean sameShape(final Entry[] a, final Entry[] b) {
        // Comparison is by position, so the same entries in a new order count as a change.
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            // Grids by identity, poses by value; the bounds follow from both.
            if (a[i].id != b[i].id || a[i].grid != b[i].grid
                    || !Arrays.equals(a[i].worldToPlot, b[i].worldToPlot)) return false;
        }
        return true;
    }

    public static void clear() {
        if (entries.length > 0) invalidate();
        entries = new Entry[0];
        active = false;
    }

    public static long of(final int id, final int region) {
        // Example: id 3 with region 5 gives (4<<20)|5 = 4194309. Adding one to the id keeps id 0
        // with a nonzero region distinct from OPEN, and region 0 always yields OPEN.
        return region == 0 ? OPEN : (((long) (id + 1)) << REGION_BITS) | (region & REGION_MASK);
    }

    public static int subIdOf(final long space) {
        // Inverse of of: 4194309>>>20 = 4, minus 1 gives id 3. OPEN gives -1.
        return space == OPEN ? -1 : (int) ((space >>> REGION_BITS) - 1);
    }

    public static long at(final double x, final double y, final double z) {
        final Entry[] current = entries;

        // The first pass treats world block coordinates as plot coordinates, so it hits points
        // inside a grid's own box before any transform is tried.
        final int bx = floor(x);
        final int by = floor(y);
        final int bz = floor(z);
        for (final Entry entry : current) {
            final int direct = entry.grid.regionAt(bx, by, bz);
            if (direct != 0) return of(entry.id, direct);
        }

        // In both passes the first entry with a nonzero region wins, so publish order sets
        // priority where entries overlap.
        for (final Entry entry : current) {
            if (x < entry.minX || x > entry.maxX || y < entry.minY || y > entry.maxY
                    || z < entry.minZ || z > entry.maxZ) continue;
            final double[] m = entry.worldToPlot;
            final double px = m[0] * x + m[1] * y + m[2] * z + m[3];
            final double py = m[4] * x + m[5] * y + m[6] * z + m[7];
            final double pz = m[8] * x + m[9] * y + m[10] * z + m[11];
            final int region = entry.grid.regionAt(floor(px), floor(py), floor(pz));
            if (region != 0) return of(entry.id, region);
        }
        return OPEN;
    }

    public static long atBlock(final int worldX, final int worldY, final int worldZ) {
        // Sampling at the block centre keeps the transformed point away from block edges.
        return at(worldX + 0.5D, worldY + 0.5D, worldZ + 0.5D);
    }

    /**
     * Runs only the transformed pass. plotOut needs length 3 and is written only on a hit; on OPEN
     * it is left untouched.
     */
    public static long resolve(final double x, final double y, final double z, final int[] plotOut) {
        for (final Entry entry : entries) {
            if (x < entry.minX || x > entry.maxX || y < entry.minY || y > entry.maxY
                    || z < entry.minZ || z > entry.maxZ) continue;
            final double[] m = entry.worldToPlot;
            final int px = floor(m[0] * x + m[1] * y + m[2] * z + m[3]);
            final int py = floor(m[4] * x + m[5] * y + m[6] * z + m[7]);
            final int pz = floor(m[8] * x + m[9] * y + m[10] * z + m[11]);
            final int region = entry.grid.regionAt(px, py, pz);
            if (region == 0) continue;
            plotOut[0] = px;
            plotOut[1] = py;
            plotOut[2] = pz;
            return of(entry.id, region);
        }
        return OPEN;
    }

    /**
     * Per-thread override for {@link #queryAt}: {@link #NONE} means no override (plain
     * {@link #atBlock}); any other value is returned as-is. Set with {@link #beginQuery}.
     */
    private static final ThreadLocal<long[]> QUERY = ThreadLocal.withInitial(() -> new long[]{NONE});
    /** Count of active overrides; lets {@link #queryAt} skip the ThreadLocal lookup
     * when none is active. */
    private static final AtomicInteger QUERIES_ACTIVE = new AtomicInteger();

    /** Force {@code space} as the result of {@link #queryAt} on this thread. Returns the
     * previous override (pass it to {@link #endQuery}) so overrides nest. */
    public static long beginQuery(final long space) {
        // Mutates this thread's one-element array in place rather than calling ThreadLocal.set.
        final long[] slot = QUERY.get();
        final long previous = slot[0];
        slot[0] = space;
        // The counter is shared by all threads, so while any thread holds an override, every
        // thread's queryAt pays for the ThreadLocal read.
        QUERIES_ACTIVE.incrementAndGet();
        return previous;
    }

    /**
     * Needs the value that the matching beginQuery returned, on the same thread, in reverse
     * nesting order; a skipped call leaves both the override and the counter raised.
     */
    public static void endQuery(final long previous) {
        QUERY.get()[0] = previous;
        QUERIES_ACTIVE.decrementAndGet();
    }

    /**
     * The region for a query at a block: the current thread's override if one is set,
     * otherwise the ordinary {@link #atBlock} lookup.
     */
    public static long queryAt(final int blockX, final int blockY, final int blockZ) {
        if (QUERIES_ACTIVE.get() != 0) {
            final long override = QUERY.get()[0];
            // A thread with no override of its own still holds NONE and falls through to the
            // ordinary lookup.
            if (override != NONE) return override;
        }
        return atBlock(blockX, blockY, blockZ);
    }

    /**
     * The cast truncates toward zero, so negatives need the correction: -0.5 casts to 0, and
     * because -0.5 < 0 the result is -1, while 2.7 gives 2.
     */
    private static int floor(final double value) {
        final int i = (int) value;
        return value < i ? i - 1 : i;
    }
}
