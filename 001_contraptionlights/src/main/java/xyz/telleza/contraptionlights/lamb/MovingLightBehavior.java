package xyz.telleza.contraptionlights.lamb;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.config.LightTuning;
import xyz.telleza.contraptionlights.light.LightSpace;
import xyz.telleza.contraptionlights.light.color.DynamicLightColor;
import xyz.telleza.contraptionlights.light.color.LightColorMath;
import xyz.telleza.contraptionlights.light.occlusion.LightPaths;

/**
 * Dynamic light behavior for a set of moving light sources. Subclasses supply the sources
 * through the abstract methods below; positions are captured on each update into an immutable
 * {@link Snapshot} that the light queries read.
 */
public abstract class MovingLightBehavior implements DynamicLightBehavior {
    private static final class Snapshot {
        /** Starting snapshot for every instance. */
        static final Snapshot EMPTY = new Snapshot(new double[0], new double[0], new double[0],
                new int[0], null, null, null, 0, 0, 0, 0, 0, 0, 0);

        final double[] x;
        final double[] y;
        final double[] z;
        final int[] lum;
        /** Per-source packed hues aligned with {@code lum}; null when no source tints. */
        final int[] hue;
        /** Spatial hash (8-block cells) for large fleets; null when the scan is cheaper. */
        final Long2ObjectMap<int[]> grid;
        /**
         * Per-source light space (see {@link LightSpace}), or {@code null} when LightSpace is
         * inactive or every source is in space 0.
         */
        final long[] space;
        final int count;
        /** Block-coordinate bounds of the sources. */
        final int minX, minY, minZ, maxX, maxY, maxZ;

        Snapshot(double[] x, double[] y, double[] z, int[] lum, int[] hue,
                 Long2ObjectMap<int[]> grid, long[] space, int count,
                 int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.lum = lum;
            this.hue = hue;
            this.grid = grid;
            this.space = space;
            this.count = count;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }

    private static final double[] EMPTY = new double[0];

    /** Per-source emission levels. */
    protected int[] luminances;
    /**
     * Per-source packed hues ({@code LightColorMath} format): non-zero means the source carries
     * that hue, zero means untinted. Null leaves the whole structure out of the tint loop. It is
     * captured into the same snapshot as {@link #luminances}.
     */
    protected int[] hues;

    private double[] posX = EMPTY;
    private double[] posY = EMPTY;
    private double[] posZ = EMPTY;
    private double[] scratchX = EMPTY;
    private double[] scratchY = EMPTY;
    private double[] scratchZ = EMPTY;
    /** Reused {@code double[3]} handed to {@link #worldPosition(int, double[])}. */
    private final double[] scratchPos = new double[3];
    private volatile Snapshot snapshot = Snapshot.EMPTY;
    /** Each source's light paths, with the snapshot they were built for; null when there are none. */
    private volatile Routes routes;
    /** Tells this instance's paths apart from every other's in {@link LightPaths}. */
    private final int serial = SERIALS.incrementAndGet();
    private static final AtomicInteger SERIALS = new AtomicInteger();
    private DynamicLightBehavior.BoundingBox boundingBox = new DynamicLightBehavior.BoundingBox(0, 0, 0, 0, 0, 0);

    private long lastUpdate;
    private boolean firstUpdate = true;
    private volatile boolean removed;

    /** Number of extra relights forced while nothing changed, spaced by {@link #WARMUP_INTERVAL_MS}. */
    private static final int WARMUP_RELIGHTS = 8;
    /** Minimum spacing between warm-up relights. */
    private static final long WARMUP_INTERVAL_MS = 1000L;
    private int warmupRelightsLeft = WARMUP_RELIGHTS;
    private long nextWarmupRelight;

    /** {@link LightSpace} generation seen at the last update, so a change forces one rebuild. */
    private int lastSpaceGeneration = -1;

    protected MovingLightBehavior(int[] luminances) {
        this(luminances, null);
    }

    /**
     * Pass the initial {@code hues} (null when nothing tints) alongside the {@code luminances};
     * see {@link #hues}.
     */
    protected MovingLightBehavior(int[] luminances, int[] hues) {
        this.luminances = luminances;
        this.hues = hues;
    }

    /** Captures the initial source positions and registers this instance as active. */
    protected final void init() {
        // This calls overridable methods, so it must run after the subclass has set up what they
        // read; the base constructors do not call it.
        int count = sourceCount();
        ensureScratch(count);
        beginCompute();

        double[] world = scratchPos;
        for (int i = 0; i < count; i++) {
            worldPosition(i, world);
            scratchX[i] = world[0];
            scratchY[i] = world[1];
            scratchZ[i] = world[2];
        }
        commitPositions(count);

        // Registration comes after the first snapshot is published, so collectActive never sees
        // this instance without positions.
        ACTIVE.add(this);
        TINTED_GENERATION.incrementAndGet();
    }

    // --------------------------------------------------------------------------------
    // Active registry
    // --------------------------------------------------------------------------------

    /** Live instances; entries leave through {@link #markRemoved()}. */
    private static final Set<MovingLightBehavior> ACTIVE = ConcurrentHashMap.newKeySet();

    /** Fleets at or below this many sources skip the grid. */
    private static final int GRID_MIN_LIGHTS = 24;
    /** Grids with this many cells or fewer are dropped in favour of the scan. */
    private static final int GRID_MIN_CELLS = 8;

    /**
     * Collect the active sources whose bounding box intersects the given block range expanded
     * by {@code margin}.
     */
    public static void collectActive(int minX, int minY, int minZ,
                                     int maxX, int maxY, int maxZ, int margin,
                                     List<MovingLightBehavior> out) {
        out.clear();
        int qMinX = minX - margin;
        int qMinY = minY - margin;
        int qMinZ = minZ - margin;
        int qMaxX = maxX + margin;
        int qMaxY = maxY + margin;
        int qMaxZ = maxZ + margin;

        for (MovingLightBehavior b : ACTIVE) {
            if (b.overlaps(qMinX, qMinY, qMinZ, qMaxX, qMaxY, qMaxZ)) {
                out.add(b);
            }
        }
    }

    /** Whether this structure's bounding box intersects the inclusive block range. */
    public boolean overlaps(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (this.removed || this.snapshot.count == 0 || !contributesLight()) {
            return false;
        }
        BoundingBox bb = this.boundingBox;
        // The box end is exclusive (max + 1), hence > for the end and <= for the start. A source
        // in block 5 has the box [5, 6) and overlaps the range 5..5.
        return bb.endX() > minX && bb.startX() <= maxX
            && bb.endY() > minY && bb.startY() <= maxY
            && bb.endZ() > minZ && bb.startZ() <= maxZ;
    }

    /** Whether this structure currently contributes light; overlap and reach checks skip it otherwise. */
    protected boolean contributesLight() {
        return true;
    }

    /**
     * Per-structure boxes of the reach around each contributing structure, written 6 slots per
     * structure (min x/y/z, max x/y/z in block coordinates). Removed or non-contributing
     * structures get an inverted span so they cover nothing.
     *
     * @param structures the structures, in the caller's index order
     * @param falloffRatio the per-block falloff ratio
     * @param out reusable buffer; reallocated only when it is too small
     * @return {@code out} (or the grown replacement)
     */
    public static int[] reachBoxes(List<MovingLightBehavior> structures, double falloffRatio, int[] out) {
        int count = structures.size();
        int needed = count * 6;
        if (out == null || out.length < needed) {
            // Minimum size so small lists do not keep reallocating.
            out = new int[Math.max(needed, 48)];
        }
        final double multiplier = LightTuning.luminanceMultiplier();
        final double reachScale = falloffRatio > 1.0E-6D ? multiplier / falloffRatio : Double.MAX_VALUE;
        final int maxLum = 15;
        for (int i = 0; i < count; i++) {
            MovingLightBehavior b = structures.get(i);
            Snapshot s = b.snapshot;
            int base = i * 6;
            if (s.count == 0 || b.removed || !b.contributesLight()) {
                // An inverted span (min above max) matches no coordinate.
                out[base] = Integer.MAX_VALUE;
                out[base + 1] = Integer.MAX_VALUE;
                out[base + 2] = Integer.MAX_VALUE;
                out[base + 3] = Integer.MIN_VALUE;
                out[base + 4] = Integer.MIN_VALUE;
                out[base + 5] = Integer.MIN_VALUE;
                continue;
            }
            if (reachScale == Double.MAX_VALUE) {
                // No falloff: every source reaches any distance, so claim everything.
                out[base] = Integer.MIN_VALUE;
                out[base + 1] = Integer.MIN_VALUE;
                out[base + 2] = Integer.MIN_VALUE;
                out[base + 3] = Integer.MAX_VALUE;
                out[base + 4] = Integer.MAX_VALUE;
                out[base + 5] = Integer.MAX_VALUE;
                continue;
            }
            // With multiplier 1 and falloffRatio 0.5, the reach is ceil(15 * 2) = 30 blocks around
            // the source bounds.
            int reach = (int) Math.ceil(maxLum * reachScale);
            out[base] = s.minX - reach;
            out[base + 1] = s.minY - reach;
            out[base + 2] = s.minZ - reach;
            out[base + 3] = s.maxX + reach;
            out[base + 4] = s.maxY + reach;
            out[base + 5] = s.maxZ + reach;
        }
        return out;
    }

    private record Routes(Snapshot snapshot, LightPaths.Paths[] paths) {
    }

    /**
     * Builds the light paths of every active structure's sources from their current snapshot.
     * Runs once a client tick, never on mesh threads. Like {@link #accumulate}, a near-zero
     * falloff gives no paths.
     */
    public static void buildPaths() {
        double falloffRatio = lastFalloffRatio;
        boolean active = LightPaths.active() && falloffRatio > 1.0E-6D;
        double reachScale = LightTuning.luminanceMultiplier() / falloffRatio;
        for (MovingLightBehavior b : ACTIVE) {
            Snapshot s = b.snapshot;
            if (!active || b.removed || s.count == 0 || !b.contributesLight()) {
                b.routes = null;
                continue;
            }
            LightPaths.Paths[] paths = new LightPaths.Paths[s.count];
            for (int i = 0; i < s.count; i++) {
                paths[i] = LightPaths.build(LightPaths.structureKey(b.serial, i),
                    s.x[i], s.y[i], s.z[i], s.lum[i] * reachScale, null, 0, 0, 0);
            }
            b.routes = new Routes(s, paths);
        }
    }

    /**
     * Raises {@code out[0]} to the strongest structure light at the exact point without walls, and
     * {@code out[1]} to the strongest with each source's detour added to its distance (a source no
     * path reaches adds nothing). Same falloff and space filter as {@link #lightAtPos}, unclamped;
     * like {@link #accumulate}, a near-zero falloff gives nothing.
     */
    public static void samplePoint(double x, double y, double z, double[] out) {
        double falloffRatio = lastFalloffRatio;
        if (falloffRatio <= 1.0E-6D) {
            return;
        }
        double multiplier = LightTuning.luminanceMultiplier();
        int reach = (int) Math.ceil(15.0D * multiplier / falloffRatio);
        int bx = Mth.floor(x);
        int by = Mth.floor(y);
        int bz = Mth.floor(z);
        long querySpace = LightSpace.isActive() ? LightSpace.queryAt(bx, by, bz) : 0L;
        for (MovingLightBehavior behavior : ACTIVE) {
            if (behavior.removed || !behavior.contributesLight()) {
                continue;
            }
            // Sources and paths are read from the same snapshot, so their indices line up.
            Routes routes = behavior.routes;
            Snapshot s = routes != null ? routes.snapshot : behavior.snapshot;
            LightPaths.Paths[] paths = routes != null ? routes.paths : null;
            if (s.count == 0
                || bx < s.minX - reach || bx > s.maxX + reach
                || by < s.minY - reach || by > s.maxY + reach
                || bz < s.minZ - reach || bz > s.maxZ + reach) {
                continue;
            }
            long[] spaces = s.space;
            boolean sealed = querySpace != 0L || spaces != null;
            for (int i = 0; i < s.count; i++) {
                if (sealed && spaceOf(spaces, i) != querySpace) {
                    continue;
                }
                double dx = x - s.x[i];
                double dy = y - s.y[i];
                double dz = z - s.z[i];
                double light = s.lum[i] * multiplier - Math.sqrt(dx * dx + dy * dy + dz * dz) * falloffRatio;
                if (light <= 0.0D) {
                    continue;
                }
                out[0] = Math.max(out[0], light);
                double detour = paths == null || paths[i] == null ? 0.0D : LightPaths.detour(paths[i], x, y, z);
                // An infinite detour gives negative infinity, which never raises out[1].
                out[1] = Math.max(out[1], light - detour * falloffRatio);
            }
        }
    }

    // --------------------------------------------------------------------------------
    // Source contract
    // --------------------------------------------------------------------------------

    /** Number of light sources. */
    protected abstract int sourceCount();

    /** Write source {@code index}'s world position into the supplied double[3]. */
    protected abstract void worldPosition(int index, double[] outWorld);

    /** Optional hook run before the per-source {@link #worldPosition(int, double[])} calls of an update. */
    protected void beginCompute() {
    }

    /** Current source emission levels; defaults to the existing array. */
    protected int[] computeLuminances() {
        return this.luminances;
    }

    /** Current source hues; defaults to the existing array. */
    protected int[] computeHues() {
        return this.hues;
    }

    /** False once the source backing this contributor is gone. */
    protected abstract boolean isSourceValid();

    /** Whether this light type is enabled in the config. */
    protected abstract boolean isConfigEnabled();

    // --------------------------------------------------------------------------------
    // Relight bookkeeping
    // --------------------------------------------------------------------------------

    private void ensureScratch(int count) {
        // This only grows; scratch may be longer than count, and only the first count entries are
        // meaningful.
        if (this.scratchX.length < count) {
            this.scratchX = new double[count];
            this.scratchY = new double[count];
            this.scratchZ = new double[count];
        }
    }

    /** Copy freshly written scratch into new arrays and publish a new snapshot and bounding box. */
    private void commitPositions(int count) {
        // Fresh arrays are required because scratch is overwritten on the next update while
        // readers may still hold the previous snapshot. posX/Y/Z keep the committed positions for
        // the next change test.
        final double[] nx = new double[count];
        final double[] ny = new double[count];
        final double[] nz = new double[count];
        System.arraycopy(this.scratchX, 0, nx, 0, count);
        System.arraycopy(this.scratchY, 0, ny, 0, count);
        System.arraycopy(this.scratchZ, 0, nz, 0, count);
        this.posX = nx;
        this.posY = ny;
        this.posZ = nz;

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            int bx = Mth.floor(nx[i]);
            int by = Mth.floor(ny[i]);
            int bz = Mth.floor(nz[i]);
            if (bx < minX) minX = bx;
            if (by < minY) minY = by;
            if (bz < minZ) minZ = bz;
            if (bx > maxX) maxX = bx;
            if (by > maxY) maxY = by;
            if (bz > maxZ) maxZ = bz;
        }
        // With no sources, the sentinel extremes are replaced by zeros so the bounds stay finite.
        if (count == 0) {
            minX = minY = minZ = 0;
            maxX = maxY = maxZ = 0;
        }

        // Readers copy this field once and read every array from that copy, so a query never mixes
        // positions, luminances and spaces from two different updates.
        this.snapshot = new Snapshot(nx, ny, nz, this.luminances, this.hues,
            buildGrid(nx, ny, nz, count), spacesOf(nx, ny, nz, count), count, minX, minY, minZ, maxX, maxY, maxZ);
        this.boundingBox = count == 0
            ? new BoundingBox(0, 0, 0, 0, 0, 0)
            : new BoundingBox(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        // Every commit may change hue presence or bounds, so the tint cache is invalidated each
        // time.
        TINTED_GENERATION.incrementAndGet();
    }

    /**
     * Light space of source {@code index} at the given world position; {@code 0} means unsealed.
     * Subclasses may override this.
     */
    protected long sourceSpace(int index, double worldX, double worldY, double worldZ) {
        return LightSpace.at(worldX, worldY, worldZ);
    }

    /** Per-source spaces, or {@code null} when LightSpace is inactive or every source is in space 0. */
    private long[] spacesOf(double[] x, double[] y, double[] z, int count) {
        if (count == 0 || !LightSpace.isActive()) return null;
        long[] spaces = null;
        for (int i = 0; i < count; i++) {
            long space = sourceSpace(i, x[i], y[i], z[i]);
            if (space != 0L) {
                // This is allocated lazily; null stands for "all sources in space 0".
                if (spaces == null) spaces = new long[count];
                spaces[i] = space;
            }
        }
        return spaces;
    }

    /**
     * Bucket the sources by 8-block cell, or null when a per-sample scan is cheaper.
     * Small fleets and fleets packed into a few cells keep the scan.
     */
    private static Long2ObjectMap<int[]> buildGrid(double[] x, double[] y, double[] z, int count) {
        // At 24 sources or fewer, the scan is used.
        if (count <= GRID_MIN_LIGHTS) {
            return null;
        }
        Long2ObjectOpenHashMap<IntArrayList> buckets = new Long2ObjectOpenHashMap<>();
        for (int i = 0; i < count; i++) {
            // A block coordinate maps to an 8-block cell, e.g. 17.3 floors to 17, and 17 >> 3
            // gives cell 2.
            long key = packCell(Mth.floor(x[i]) >> 3, Mth.floor(y[i]) >> 3, Mth.floor(z[i]) >> 3);
            buckets.computeIfAbsent(key, k -> new IntArrayList()).add(i);
        }
        // For example, 30 sources packed into 8 or fewer cells keep the linear scan.
        if (buckets.size() <= GRID_MIN_CELLS) {
            return null;
        }
        Long2ObjectOpenHashMap<int[]> grid = new Long2ObjectOpenHashMap<>(buckets.size());
        for (Long2ObjectMap.Entry<IntArrayList> entry : buckets.long2ObjectEntrySet()) {
            grid.put(entry.getLongKey(), entry.getValue().toIntArray());
        }
        return grid;
    }

    private static long packCell(int cellX, int cellY, int cellZ) {
        // The packing uses 24 bits each for cell x and z and 16 bits for cell y, so wider
        // coordinates wrap into other keys. The arithmetic shift floors negative values, e.g.
        // block -1 goes to cell -1, which covers blocks -8..-1.
        return ((long) (cellX & 0xFFFFFF) << 40)
            | ((long) (cellZ & 0xFFFFFF) << 16)
            | (cellY & 0xFFFFL);
    }

    // --------------------------------------------------------------------------------
    // Self-exclusion
    // --------------------------------------------------------------------------------

    private static final ThreadLocal<Object> EXCLUDED_OWNER = new ThreadLocal<>();
    private static final AtomicInteger EXCLUSIONS_ACTIVE = new AtomicInteger();

    /**
     * Exclusion token matching structures whose owner, or host sub-level, equals {@code owner}.
     */
    public static Object excludeSelfAndSubLevelContraptions(Object owner) {
        return new SubLevelExclusion(owner);
    }

    /** Exclusion token matching every structure. */
    public static final Object EXCLUDE_ALL = new Object();

    /** Exclusion that matches the host sub-level as well as the owner. */
    private record SubLevelExclusion(Object owner) {
    }

    /** Optional host sub-level identity for {@link SubLevelExclusion}. */
    protected Object hostSubLevelId() {
        return null;
    }

    public boolean isExcludedBy(Object excluded) {
        if (excluded == EXCLUDE_ALL) return true;
        if (excluded instanceof SubLevelExclusion sub) {
            Object host = this.hostSubLevelId();
            // The host is matched only when the structure reports one; the owner is always
            // compared.
            return (host != null && sub.owner().equals(host)) || sub.owner().equals(this.owner());
        }
        // The default owner() is null, so a plain owner token never matches such a structure.
        return excluded.equals(this.owner());
    }

    /**
     * Sets the current thread's excluded owner and returns the previous one, to be handed to
     * {@link #endSelfExclusion(Object)}.
     */
    public static Object beginSelfExclusion(Object owner) {
        Object previous = EXCLUDED_OWNER.get();
        EXCLUDED_OWNER.set(owner);
        // The counter tracks threads with an open scope, not nesting depth. Only the outermost
        // begin on a thread increments it, and only restoring null decrements it. Every begin must
        // be paired with an end that receives its return value.
        if (previous == null) {
            EXCLUSIONS_ACTIVE.incrementAndGet();
        }
        return previous;
    }

    public static void endSelfExclusion(Object previous) {
        EXCLUDED_OWNER.set(previous);
        if (previous == null) {
            EXCLUSIONS_ACTIVE.decrementAndGet();
        }
    }

    /**
     * The owner identity this structure is excluded by, or {@code null}.
     */
    protected Object owner() {
        return null;
    }

    // --------------------------------------------------------------------------------
    // Light emission
    // --------------------------------------------------------------------------------

    /**
     * Falloff ratio seen by the last {@link #lightAtPos(BlockPos, double)} call; {@link #accumulate}
     * uses it.
     */
    private static volatile double lastFalloffRatio;

    /** Bumped whenever the set of tinting structures may have changed; invalidates the tinted cache. */
    private static final AtomicInteger TINTED_GENERATION = new AtomicInteger();

    private static volatile Tinted tinted;

    /** Registers {@link #accumulate} as the moving-light color resolver. */
    static {
        DynamicLightColor.setMovingResolver(MovingLightBehavior::accumulate);
    }

    /**
     * Cached set of active structures that carry hues, with their combined bounds; valid while
     * {@code generation} matches {@link #TINTED_GENERATION}.
     */
    private record Tinted(MovingLightBehavior[] behaviors,
                          int minX, int minY, int minZ,
                          int maxX, int maxY, int maxZ,
                          int generation) {
    }

    private static Tinted tinted() {
        // The generation is read before the scan. If it is bumped mid-scan, the cached record
        // keeps the older number and the next call rebuilds. Concurrent rebuilds are equivalent,
        // so the last write wins.
        int generation = TINTED_GENERATION.get();
        Tinted current = tinted;
        if (current != null && current.generation == generation) {
            return current;
        }

        List<MovingLightBehavior> keep = new ArrayList<>();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (MovingLightBehavior behavior : ACTIVE) {
            Snapshot s = behavior.snapshot;
            if (behavior.removed || s.count == 0 || s.hue == null) {
                continue;
            }
            keep.add(behavior);
            minX = Math.min(minX, s.minX);
            minY = Math.min(minY, s.minY);
            minZ = Math.min(minZ, s.minZ);
            maxX = Math.max(maxX, s.maxX);
            maxY = Math.max(maxY, s.maxY);
            maxZ = Math.max(maxZ, s.maxZ);
        }

        // The empty record carries inverted bounds, but accumulate returns before reading them.
        Tinted rebuilt = keep.isEmpty()
            ? new Tinted(new MovingLightBehavior[0], 0, 0, 0, -1, -1, -1, generation)
            : new Tinted(keep.toArray(new MovingLightBehavior[0]), minX, minY, minZ, maxX, maxY, maxZ, generation);
        tinted = rebuilt;
        return rebuilt;
    }

    /**
     * Add every tinting source's hue into {@code out}, weighted by the light it casts on the
     * centre of block ({@code x}, {@code y}, {@code z}).
     */
    public static void accumulate(int x, int y, int z, float[] out) {
        double falloffRatio = lastFalloffRatio;
        // Unlike lightAtPos, there is no infinite-reach case here. Near-zero falloff, including
        // the initial 0 before any lightAtPos call, yields no tint at all.
        if (falloffRatio <= 1.0E-6D) {
            return;
        }
        Tinted set = tinted();
        if (set.behaviors.length == 0) {
            return;
        }
        double multiplier = LightTuning.luminanceMultiplier();
        double reachScale = multiplier / falloffRatio;
        int reach = (int) Math.ceil(15.0D * reachScale);
        if (x < set.minX - reach || x > set.maxX + reach
            || y < set.minY - reach || y > set.maxY + reach
            || z < set.minZ - reach || z > set.maxZ + reach) {
            return;
        }

        // Sample at the block centre, as lightAtPos does.
        final double qx = x + 0.5;
        final double qy = y + 0.5;
        final double qz = z + 0.5;
        long querySpace = LightSpace.isActive() ? LightSpace.atBlock(x, y, z) : 0L;
        for (MovingLightBehavior behavior : set.behaviors) {
            if (behavior.removed) {
                continue;
            }
            Snapshot s = behavior.snapshot;
            int count = s.count;
            int[] hues = s.hue;
            if (count == 0 || hues == null) {
                continue;
            }
            long[] spaces = s.space;
            // When either side is sealed, only sources in the query's space contribute.
            boolean sealed = querySpace != 0L || spaces != null;
            if (x < s.minX - reach || x > s.maxX + reach
                || y < s.minY - reach || y > s.maxY + reach
                || z < s.minZ - reach || z > s.maxZ + reach) {
                continue;
            }
            double[] xs = s.x;
            double[] ys = s.y;
            double[] zs = s.z;
            int[] lums = s.lum;
            Long2ObjectMap<int[]> grid = s.grid;
            if (grid == null) {
                for (int i = 0; i < count; i++) {
                    // A hue array shorter than count leaves the missing sources untinted.
                    int hue = i < hues.length ? hues[i] : 0;
                    if (hue == 0) {
                        continue;
                    }
                    if (sealed && spaceOf(spaces, i) != querySpace) {
                        continue;
                    }
                    double light = contribution(xs[i], ys[i], zs[i], lums[i], qx, qy, qz,
                        multiplier, reachScale, falloffRatio);
                    if (light > 0.0D) {
                        LightColorMath.addHue(out, hue, light);
                    }
                }
            } else {
                int cellX = x >> 3;
                int cellY = y >> 3;
                int cellZ = z >> 3;
                // This is sized like lightAtPos, from the maximum luminance 15 times reachScale,
                // capped at 8 cells.
                int cellRadius = Math.max(1, Math.min(8, (int) Math.ceil(15.0D * reachScale / 8.0D)));
                int loX = Math.max(cellX - cellRadius, s.minX >> 3);
                int hiX = Math.min(cellX + cellRadius, s.maxX >> 3);
                int loY = Math.max(cellY - cellRadius, s.minY >> 3);
                int hiY = Math.min(cellY + cellRadius, s.maxY >> 3);
                int loZ = Math.max(cellZ - cellRadius, s.minZ >> 3);
                int hiZ = Math.min(cellZ + cellRadius, s.maxZ >> 3);
                for (int cx = loX; cx <= hiX; cx++) {
                    for (int cy = loY; cy <= hiY; cy++) {
                        for (int cz = loZ; cz <= hiZ; cz++) {
                            int[] ids = grid.get(packCell(cx, cy, cz));
                            if (ids == null) {
                                continue;
                            }
                            for (int idx : ids) {
                                int hue = idx < hues.length ? hues[idx] : 0;
                                if (hue == 0) {
                                    continue;
                                }
                                if (sealed && spaceOf(spaces, idx) != querySpace) {
                                    continue;
                                }
                                double light = contribution(xs[idx], ys[idx], zs[idx], lums[idx], qx, qy, qz,
                                    multiplier, reachScale, falloffRatio);
                                if (light > 0.0D) {
                                    LightColorMath.addHue(out, hue, light);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public double lightAtPos(BlockPos pos, double falloffRatio) {
        if (this.removed) {
            return 0.0D;
        }
        // Only written when it differs, which avoids a volatile write on every query. The value is
        // static, so the last ratio seen by any instance drives accumulate for all of them.
        if (lastFalloffRatio != falloffRatio) {
            lastFalloffRatio = falloffRatio;
        }
        // The atomic counter skips the ThreadLocal lookup while no exclusion scope is open.
        if (EXCLUSIONS_ACTIVE.get() != 0) {
            Object excluded = EXCLUDED_OWNER.get();
            if (excluded != null && this.isExcludedBy(excluded)) {
                return 0.0D;
            }
        }
        Snapshot s = this.snapshot;
        int count = s.count;
        if (count == 0) {
            return 0.0D;
        }
        double multiplier = LightTuning.luminanceMultiplier();
        double reachScale = falloffRatio > 1.0E-6D ? multiplier / falloffRatio : Double.MAX_VALUE;
        // With no falloff, 64 only sizes the grid search; the bounding-box cull below is skipped.
        double maxReach = reachScale == Double.MAX_VALUE ? 64.0D : 15.0D * reachScale;
        int px = pos.getX();
        int py = pos.getY();
        int pz = pos.getZ();
        if (reachScale != Double.MAX_VALUE) {
            int reach = (int) Math.ceil(maxReach);
            if (px < s.minX - reach || px > s.maxX + reach
                || py < s.minY - reach || py > s.maxY + reach
                || pz < s.minZ - reach || pz > s.maxZ + reach) {
                return 0.0D;
            }
        }

        double[] xs = s.x;
        double[] ys = s.y;
        double[] zs = s.z;
        int[] lums = s.lum;
        // A sealed block is lit only by lights sharing its space.
        long[] spaces = s.space;
        long querySpace = LightSpace.isActive() ? LightSpace.queryAt(px, py, pz) : 0L;
        // This follows the same rule as accumulate: both sides must be in the same space, unless
        // neither side is sealed.
        boolean sealed = querySpace != 0L || spaces != null;
        // Sample at the block centre.
        double qx = px + 0.5D;
        double qy = py + 0.5D;
        double qz = pz + 0.5D;
        double best = 0.0D;
        Long2ObjectMap<int[]> grid = s.grid;
        if (grid == null) {
            for (int i = 0; i < count; i++) {
                if (sealed && spaceOf(spaces, i) != querySpace) {
                    continue;
                }
                double light = contribution(xs[i], ys[i], zs[i], lums[i], qx, qy, qz,
                    multiplier, reachScale, falloffRatio);
                if (light > best) {
                    best = light;
                }
            }
        } else {
            int cellX = px >> 3;
            int cellY = py >> 3;
            int cellZ = pz >> 3;
            // The radius is at least one cell and at most 8 cells (64 blocks). With reachScale 1,
            // ceil(15 / 8) gives 2 cells. The loop bounds are clamped to the snapshot's own cell
            // range, so cells outside it are never probed.
            int cellRadius = Math.max(1, Math.min(8, (int) Math.ceil(maxReach / 8.0D)));
            int loX = Math.max(cellX - cellRadius, s.minX >> 3);
            int hiX = Math.min(cellX + cellRadius, s.maxX >> 3);
            int loY = Math.max(cellY - cellRadius, s.minY >> 3);
            int hiY = Math.min(cellY + cellRadius, s.maxY >> 3);
            int loZ = Math.max(cellZ - cellRadius, s.minZ >> 3);
            int hiZ = Math.min(cellZ + cellRadius, s.maxZ >> 3);
            for (int cx = loX; cx <= hiX; cx++) {
                for (int cy = loY; cy <= hiY; cy++) {
                    for (int cz = loZ; cz <= hiZ; cz++) {
                        int[] ids = grid.get(packCell(cx, cy, cz));
                        if (ids == null) {
                            continue;
                        }
                        for (int idx : ids) {
                            if (sealed && spaceOf(spaces, idx) != querySpace) {
                                continue;
                            }
                            double light = contribution(xs[idx], ys[idx], zs[idx], lums[idx], qx, qy, qz,
                                multiplier, reachScale, falloffRatio);
                            if (light > best) {
                                best = light;
                            }
                        }
                    }
                }
            }
        }
        // best starts at 0, so negative contributions never win; the clamp bounds the result to
        // 0..15.
        return Mth.clamp(best, 0.0D, 15.0D);
    }

    private static long spaceOf(long[] spaces, int index) {
        return spaces == null ? 0L : spaces[index];
    }

    /** Light one source casts at the query point: zero beyond {@code luminance * reachScale},
     *  otherwise a linear falloff with distance. */
    private static double contribution(double lx, double ly, double lz, int luminance,
                                       double qx, double qy, double qz,
                                       double multiplier, double reachScale, double falloffRatio) {
        double dx = qx - lx;
        double dy = qy - ly;
        double dz = qz - lz;
        double distSq = dx * dx + dy * dy + dz * dz;
        // The reach is the distance at which the linear term reaches zero. For example, with
        // luminance 15, multiplier 1 and falloff 1, the light is 15 at the source, 5 at 10 blocks
        // and 0 at 15 blocks. With reachScale at Double.MAX_VALUE the square is infinite, so
        // nothing is cut off.
        double reach = luminance * reachScale;
        if (distSq > reach * reach) {
            return 0.0D;
        }
        return luminance * multiplier - Math.sqrt(distSq) * falloffRatio;
    }

    // --------------------------------------------------------------------------------
    // External-party callbacks
    // --------------------------------------------------------------------------------

    @Override
    public BoundingBox getBoundingBox() {
        return this.boundingBox;
    }

    public boolean hasChanged() {
        if (!this.isConfigEnabled()) {
            // Disabled in the config: mark removed and drop out of the tint cache.
            this.removed = true;
            TINTED_GENERATION.incrementAndGet();
            return false;
        }

        int delay = ContraptionLightsConfigs.client().getUpdateInterval();

        // lastUpdate starts at 0, so the first call always passes. A delay of 0 or less checks on
        // every call.
        if (delay > 0) {
            long now = System.currentTimeMillis();
            if (now < this.lastUpdate + delay) {
                return false;
            }
            this.lastUpdate = now;
        }

        int count = this.sourceCount();
        int[] currentLuminances = this.computeLuminances();
        this.ensureScratch(count);
        this.beginCompute();
        // The first update always commits, even if positions match the initial capture from init.
        boolean changed = this.firstUpdate
            || count != this.posX.length
            || currentLuminances.length != this.luminances.length;

        double[] world = this.scratchPos;
        for (int i = 0; i < count; i++) {
            this.worldPosition(i, world);
            this.scratchX[i] = world[0];
            this.scratchY[i] = world[1];
            this.scratchZ[i] = world[2];
            // The comparison is against the last committed position, not the previous call. Slow
            // drift therefore accumulates: at 0.04 blocks per update, the third update (0.12)
            // triggers a commit.
            if (!changed && (Math.abs(world[0] - this.posX[i]) > 0.1D
                    || Math.abs(world[1] - this.posY[i]) > 0.1D
                    || Math.abs(world[2] - this.posZ[i]) > 0.1D)) {
                changed = true;
            }
        }

        if (!changed) {
            // Indexing this.luminances is in bounds only because a length mismatch already set
            // changed, which skips this loop.
            for (int i = 0; i < currentLuminances.length; i++) {
                if (currentLuminances[i] != this.luminances[i]) {
                    changed = true;
                    break;
                }
            }
        }

        // A changed light-space partition can change which lights share a space, so rebuild
        // even when nothing has visibly moved.
        int spaceGeneration = LightSpace.generation();
        // The first call always differs from -1, but firstUpdate already forces that commit.
        if (!changed && spaceGeneration != this.lastSpaceGeneration) {
            changed = true;
        }
        this.lastSpaceGeneration = spaceGeneration;

        // Force a limited number of spaced relights even when nothing changed.
        if (!changed && this.warmupRelightsLeft > 0) {
            long now = System.currentTimeMillis();
            if (now >= this.nextWarmupRelight) {
                this.nextWarmupRelight = now + WARMUP_INTERVAL_MS;
                this.warmupRelightsLeft--;
                changed = true;
            }
        }

        if (changed) {
            this.firstUpdate = false;
            this.luminances = currentLuminances;
            // Hues are re-read only on a commit, so a hue change by itself does not mark the
            // structure changed.
            this.hues = this.computeHues();
            this.commitPositions(count);
            return true;
        }
        return false;
    }

    @Override
    public boolean isRemoved() {
        return this.removed || !this.isSourceValid() || !this.isConfigEnabled();
    }

    /**
     * Marks this instance removed, unregisters it from the active set and invalidates the
     * tint cache.
     */
    public void markRemoved() {
        this.removed = true;
        ACTIVE.remove(this);
        TINTED_GENERATION.incrementAndGet();
    }
}
