package xyz.telleza.contraptionlights.light.occlusion;

import java.util.Arrays;

/**
 * Shortest light paths around barriers. Light is flooded outward from a start cell through the free cells of a
 * cube around it, and the cost at which it first reaches each cell is recorded. The cost minus the unobstructed
 * cost to that cell is the detour the barriers force on the light.
 *
 * The flood runs in eighths of a cell. A face step is 8, an edge step is 11, and a corner step is 14.
 */
public final class LightPathFlood {

    /** One cell in the flood's fixed-point unit. */
    public static final int UNIT = 8;

    /** Distance byte of a cell the flood never reached. */
    public static final int UNREACHED = 0xFF;

    /** Returned when no path reaches the point. */
    public static final double NO_PATH = Double.POSITIVE_INFINITY;

    /** How close to a face a point inside a blocked cell must be to be answered from the neighbour across it. */
    private static final double SURFACE = 0.45;

    /** Highest cost the flood records, just below {@link #UNREACHED}. */
    private static final int MAX_UNITS = UNREACHED - 1;

    /** The 26 face, edge and corner neighbour offsets and their step costs. */
    private static final int[] STEP_X = new int[26];
    private static final int[] STEP_Y = new int[26];
    private static final int[] STEP_Z = new int[26];
    private static final int[] STEP_COST = new int[26];

    static {
        // The costs approximate 8, 8·√2 ≈ 11.3 and 8·√3 ≈ 13.9, the lengths of the three step
        // kinds in eighths of a cell.
        int n = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Count of nonzero components: 1 for a face step, 2 for an edge, 3 for a
                    // corner.
                    int axes = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (axes == 0) {
                        continue;
                    }
                    STEP_X[n] = dx;
                    STEP_Y[n] = dy;
                    STEP_Z[n] = dz;
                    STEP_COST[n] = axes == 1 ? UNIT : (axes == 2 ? 11 : 14);
                    n++;
                }
            }
        }
    }

    /** Whether the cell at these world coordinates blocks the flood. */
    @FunctionalInterface
    public interface Barriers {
        boolean blocked(int x, int y, int z);
    }

    /** Cells found blocked during the fill, one bit per cell. */
    private final long[] walls;


    private final int originX;
    private final int originY;
    private final int originZ;
    private final int radius;
    private final int side;
    /** Flood cost per cell, {@link #UNREACHED} where nothing arrived. */
    private final byte[] dist;

    /** Per-thread working buffers reused across fills. */
    private static final class Scratch {
        /**
         * Per cell: 0 not yet asked, 1 open, 2 blocked.
         */
        byte[] state = new byte[0];
        /**
         * Buckets are indexed by flood cost and hold cell indices; sizes gives the used length of
         * each.
         */
        int[][] buckets = new int[0][];
        int[] sizes = new int[0];
    }

    /**
     * Each thread keeps its own scratch, so concurrent fills never share buffers.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private LightPathFlood(int originX, int originY, int originZ, int radius, byte[] dist,
                           long[] walls) {
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.radius = radius;
        this.side = 2 * radius + 1;
        this.dist = dist;
        this.walls = walls;
    }

    public int originX() {
        return originX;
    }

    public int originY() {
        return originY;
    }

    public int originZ() {
        return originZ;
    }

    public int radius() {
        return radius;
    }

    /** Flood radius covering the reach plus one cell, kept between 1 and 30. */
    public static int radiusFor(double reach) {
        // Example: a reach of 4.2 gives ceil 5 plus 1, radius 6; the cap of 30 bounds the box at
        // 61 cells a side.
        return Math.max(1, Math.min(30, (int) Math.ceil(reach) + 1));
    }

    /**
     * Floods light from the cell (startX, startY, startZ) through the free cells within the sphere of the given
     * radius, 26-connected with a cost of 8 per face step, 11 per edge and 14 per corner. Costs beyond the cap
     * are not recorded and stay {@link #UNREACHED}.
     */
    public static LightPathFlood fill(int startX, int startY, int startZ, int radius,
                                      Barriers barriers) {
        int side = 2 * radius + 1;
        int volume = side * side * side;
        // Squared radius for the sphere test; cells outside the sphere are never entered.
        int limit = radius * radius;
        // Cost cap with a 10% allowance plus one step, at most 254 so every cost fits a byte apart
        // from 0xFF. Example: radius 6 gives ceil(52.8) + 8 = 61.
        int max = Math.min(MAX_UNITS, (int) Math.ceil(radius * UNIT * 1.1) + UNIT);
        Scratch scratch = SCRATCH.get();
        // dist is allocated fresh because the returned flood keeps it; filling it with -1 marks
        // every cell UNREACHED (0xFF).
        byte[] dist = new byte[volume];
        Arrays.fill(dist, (byte) -1);
        byte[] state = scratch.state;
        if (state.length < volume) {
            state = scratch.state = new byte[volume];
        } else {
            // The reused array may be longer than this fill needs; only the first volume entries
            // are cleared.
            Arrays.fill(state, 0, volume, (byte) 0);
        }
        if (scratch.buckets.length < max + 1) {
            // copyOf keeps the existing inner arrays; the new slots are null and are allocated
            // below.
            scratch.buckets = Arrays.copyOf(scratch.buckets, max + 1);
            scratch.sizes = Arrays.copyOf(scratch.sizes, max + 1);
        }
        int[][] buckets = scratch.buckets;
        int[] sizes = scratch.sizes;
        // Every bucket up to the cap must exist and start empty, whatever an earlier fill left in
        // it.
        for (int i = 0; i <= max; i++) {
            if (buckets[i] == null) {
                buckets[i] = new int[64];
            }
            sizes[i] = 0;
        }

        // The index is x-major: x strides side², y strides side, z strides 1.
        int strideX = side * side;
        int[] delta = new int[26];
        for (int s = 0; s < 26; s++) {
            delta[s] = STEP_X[s] * strideX + STEP_Y[s] * side + STEP_Z[s];
        }
        int start = index(radius, radius, radius, side);
        dist[start] = 0;
        // The start is marked open without asking the barriers, so a blocked start cell still
        // floods.
        state[start] = 1; // open
        buckets[0][0] = start;
        sizes[0] = 1;

        // Buckets are settled in order of rising cost. Every step costs at least 8, so a cell
        // popped at cost d is never reached more cheaply later, and no step lands in the bucket
        // being read.
        for (int d = 0; d <= max; d++) {
            for (int k = 0; k < sizes[d]; k++) {
                int at = buckets[d][k];
                // A cell re-pushed at a lower cost is settled there, the entry left behind is stale.
                if ((dist[at] & 0xFF) != d) {
                    continue;
                }
                // Lamp-relative coordinates decoded from the index.
                int lz = at % side - radius;
                int ly = at / side % side - radius;
                int lx = at / strideX - radius;
                for (int s = 0; s < 26; s++) {
                    int next = d + STEP_COST[s];
                    // target may be any index here, even one outside the array; it is read only
                    // after the sphere test, which keeps every axis within the radius.
                    int target = at + delta[s];
                    // Steps past the cap are dropped, leaving those cells UNREACHED.
                    if (next > max) {
                        continue;
                    }
                    int sx = STEP_X[s];
                    int sy = STEP_Y[s];
                    int sz = STEP_Z[s];
                    int nx = lx + sx;
                    int ny = ly + sy;
                    int nz = lz + sz;
                    // Stay inside the sphere of the radius before reading the target cell.
                    if (nx * nx + ny * ny + nz * nz > limit
                            || (dist[target] & 0xFF) <= next
                            || !open(state, barriers, target, startX + nx, startY + ny, startZ + nz)
                            // A diagonal step also needs every face-adjacent cell it cuts past to be open.
                            || STEP_COST[s] > UNIT && !(sx == 0
                            || open(state, barriers, at + sx * strideX, startX + nx, startY + ly, startZ + lz))
                            || STEP_COST[s] > UNIT && !(sy == 0
                            || open(state, barriers, at + sy * side, startX + lx, startY + ny, startZ + lz))
                            || STEP_COST[s] > UNIT && !(sz == 0
                            || open(state, barriers, at + sz, startX + lx, startY + ly, startZ + nz))) {
                        // A step is skipped if it leaves the sphere, is no cheaper than the
                        // recorded cost, is blocked, or is a diagonal cutting past a blocked
                        // face-adjacent cell. The barriers are asked only after the cheaper checks
                        // pass. A corner step checks the three single-axis cells, not the edge
                        // cells between them.
                        continue;
                    }
                    // The new cost overrides any earlier one, and that cell's entry in the
                    // costlier bucket goes stale.
                    dist[target] = (byte) next;
                    int size = sizes[next];
                    if (size == buckets[next].length) {
                        // Buckets start at 64 entries and double when full.
                        buckets[next] = Arrays.copyOf(buckets[next], size * 2);
                    }
                    buckets[next][size] = target;
                    sizes[next] = size + 1;
                }
            }
        }
        // Only cells the flood asked about and found blocked become walls; cells never asked read
        // as not walls.
        long[] walls = new long[(volume + 63) >> 6];
        for (int i = 0; i < volume; i++) {
            if (state[i] == 2) {
                walls[i >> 6] |= 1L << (i & 63);
            }
        }
        return new LightPathFlood(startX, startY, startZ, radius, dist, walls);
    }

    /** Whether the cell at these lamp-relative coordinates was found blocked during the fill; false outside the box. */
    private boolean wall(int lx, int ly, int lz) {
        int r = radius;
        if (lx < -r || lx > r || ly < -r || ly > r || lz < -r || lz > r) {
            return false;
        }
        int at = index(lx + r, ly + r, lz + r, side);
        return (walls[at >> 6] & 1L << (at & 63)) != 0;
    }

    /**
     * Detour at a point. A point in an unblocked cell gets {@link #detour(int, int, int)} of its cell. A point
     * inside a blocked cell is answered from the nearest unblocked neighbour across a face it lies within
     * {@link #SURFACE} of; {@link #NO_PATH} if there is none. Outside the box the answer is 0.0.
     */
    public double detourAt(double x, double y, double z) {
        // floor rather than truncation, so negative coordinates land in the right cell.
        int cx = (int) Math.floor(x);
        int cy = (int) Math.floor(y);
        int cz = (int) Math.floor(z);
        int lx = cx - originX;
        int ly = cy - originY;
        int lz = cz - originZ;
        int r = radius;
        if (lx < -r || lx > r || ly < -r || ly > r || lz < -r || lz > r) {
            return 0.0;
        }
        if (!wall(lx, ly, lz)) {
            return detour(cx, cy, cz);
        }
        double fx = x - cx;
        double fy = y - cy;
        double fz = z - cz;
        // Try each face once, nearest first.
        int tried = 0;
        // Faces 0 to 5 are -x, +x, -y, +y, -z, +z; each pass picks the nearest untried face, the
        // first one on ties.
        for (int pass = 0; pass < 6; pass++) {
            int face = -1;
            double best = Double.MAX_VALUE;
            for (int f = 0; f < 6; f++) {
                if ((tried & (1 << f)) != 0) {
                    continue;
                }
                double d = switch (f) {
                    case 0 -> fx;
                    case 1 -> 1.0 - fx;
                    case 2 -> fy;
                    case 3 -> 1.0 - fy;
                    case 4 -> fz;
                    default -> 1.0 - fz;
                };
                if (d < best) {
                    best = d;
                    face = f;
                }
            }
            // No untried face is close enough to the point.
            if (best >= SURFACE) {
                // Faces come nearest first, so every remaining face is at least this far away.
                return NO_PATH;
            }
            tried |= 1 << face;
            int nx = lx + (face == 0 ? -1 : (face == 1 ? 1 : 0));
            int ny = ly + (face == 2 ? -1 : (face == 3 ? 1 : 0));
            int nz = lz + (face == 4 ? -1 : (face == 5 ? 1 : 0));
            // A blocked neighbour passes the search on to the next nearest face.
            if (wall(nx, ny, nz)) {
                continue;
            }
            int d = raw(nx, ny, nz);
            // An unreached neighbour ends the search without trying the remaining faces.
            if (d == UNREACHED) {
                return NO_PATH;
            }
            // Example: a raw cost of 27 at offset (2, 1, 0), where the unobstructed cost is 19,
            // leaves 8 extra, a detour of 1.0 cell.
            int extra = d - octile(nx, ny, nz);
            return extra <= 0 ? 0.0 : extra / (double) UNIT;
        }
        return NO_PATH;
    }

    /** Whether the cell is passable, asking the barriers once per cell and caching it in state (1 open, 2 blocked). */
    private static boolean open(byte[] state, Barriers barriers, int at, int x, int y, int z) {
        byte known = state[at];
        if (known == 0) {
            // Each cell's barrier is asked at most once per fill.
            known = (byte) (barriers.blocked(x, y, z) ? 2 : 1);
            state[at] = known;
        }
        return known == 1;
    }

    private static int index(int x, int y, int z, int side) {
        // x-major layout, matching strideX in fill.
        return (x * side + y) * side + z;
    }

    private int raw(int lx, int ly, int lz) {
        int r = radius;
        if (lx < -r || lx > r || ly < -r || ly > r || lz < -r || lz > r) {
            return UNREACHED;
        }
        return dist[index(lx + r, ly + r, lz + r, side)] & 0xFF;
    }

    /** Whether the point is inside the flood's box at all. */
    public boolean covers(int x, int y, int z) {
        int r = radius;
        int lx = x - originX;
        int ly = y - originY;
        int lz = z - originZ;
        return lx >= -r && lx <= r && ly >= -r && ly <= r && lz >= -r && lz <= r;
    }

    /**
     * Flood cost to the cell (x, y, z) minus the unobstructed cost to it, in cells, so that a cell reached
     * without a detour reads as zero.
     *
     * Outside the box the answer is 0.0; inside it, a cell the flood never reached gives {@link #NO_PATH}.
     */
    public double detour(int x, int y, int z) {
        int lx = x - originX;
        int ly = y - originY;
        int lz = z - originZ;
        int r = radius;
        if (lx < -r || lx > r || ly < -r || ly > r || lz < -r || lz > r) {
            // Outside the box counts as no detour, whereas an unreached cell inside it gives
            // NO_PATH.
            return 0.0;
        }
        int d = raw(lx, ly, lz);
        if (d == UNREACHED) {
            return NO_PATH;
        }
        int extra = d - octile(lx, ly, lz);
        return extra <= 0 ? 0.0 : extra / (double) UNIT;
    }

    /** Unobstructed flood cost to the offset, using the same step costs as the flood. */
    static int octile(int dx, int dy, int dz) {
        int a = Math.abs(dx);
        int b = Math.abs(dy);
        int c = Math.abs(dz);
        int hi = Math.max(a, Math.max(b, c));
        int lo = Math.min(a, Math.min(b, c));
        int mid = a + b + c - hi - lo;
        // Example: (3, 1, 2) takes one corner, one edge and one face step: 14 + 11 + 8 = 33.
        return 14 * lo + 11 * (mid - lo) + UNIT * (hi - mid);
    }

    /**
     * Vanilla-style light spread: a six-neighbour flood from the start cell, dropping one level per step and
     * stopped by the barriers. The start cell itself is not tested against the barriers.
     *
     * Coordinates are world coordinates; the box starts at (minX, minY, minZ) with the given sizes. Returns the
     * levels over the box, indexed (y * sizeZ + z) * sizeX + x, all zero if the level is not positive or the
     * start lies outside the box.
     */
    public static int[] vanillaFill(int startX, int startY, int startZ, int level, int minX, int minY, int minZ,
                                    int sizeX, int sizeY, int sizeZ, Barriers barriers) {
        int volume = sizeX * sizeY * sizeZ;
        int[] levels = new int[volume];
        int sx = startX - minX;
        int sy = startY - minY;
        int sz = startZ - minZ;
        if (level <= 0 || sx < 0 || sy < 0 || sz < 0 || sx >= sizeX || sy >= sizeY || sz >= sizeZ) {
            return levels;
        }
        int layer = sizeX * sizeZ;
        // The queue starts at no more than 4096 entries and grows only when it is still full after
        // compaction.
        int[] queue = new int[Math.min(volume, 4096)];
        int head = 0;
        int size = 0;
        // This box is indexed y-major, unlike the x-major layout in fill.
        int start = sy * layer + sz * sizeX + sx;
        levels[start] = level;
        queue[size++] = start;
        while (head < size) {
            int at = queue[head++];
            // A neighbour gets one level less; from level 1 or below nothing spreads further.
            int value = levels[at] - 1;
            if (value <= 0) {
                continue;
            }
            int x = at % sizeX;
            int rest = at / sizeX;
            int z = rest % sizeZ;
            int y = rest / sizeZ;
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
                if (nx < 0 || ny < 0 || nz < 0 || nx >= sizeX || ny >= sizeY || nz >= sizeZ) {
                    continue;
                }
                int neighbour = ny * layer + nz * sizeX + nx;
                // A cell is re-pushed only along a strictly brighter path into it.
                if (levels[neighbour] >= value || barriers.blocked(nx + minX, ny + minY, nz + minZ)) {
                    // The barriers are not cached here and may be asked again for the same cell.
                    continue;
                }
                levels[neighbour] = value;
                if (size == queue.length) {
                    // Reclaim the consumed prefix before growing.
                    if (head > 0) {
                        // Moves the unread entries to the front, so the queue grows only when that
                        // many cells are pending.
                        System.arraycopy(queue, head, queue, 0, size - head);
                        size -= head;
                        head = 0;
                    }
                    if (size == queue.length) {
                        queue = Arrays.copyOf(queue, queue.length * 2);
                    }
                }
                queue[size++] = neighbour;
            }
        }
        return levels;
    }
}
