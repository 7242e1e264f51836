package xyz.telleza.contraptionlights.light.occlusion;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.Mth;

import xyz.telleza.contraptionlights.sable.SubLevelEnclosure;

/**
 * Caches, per light source, one {@link LightPathFlood} for the {@link WorldWalls} and one for each nearby
 * {@link SubLevelOccluders} occluder. A flood is only refilled when the source leaves its cell, the flood radius grows,
 * the walls change, or a sub-level's pose moves while world walls lie near its flood.
 *
 * <p>Entries unseen for longer than {@link #EVICT_AFTER} ticks are dropped.
 */
public final class LightPaths {
    /**
     * The flood maps for one source: one for the world and one per sub-level occluder near it.
     */
    public static final class Paths {
        final double sourceX;
        final double sourceY;
        final double sourceZ;
        final LightPathFlood world;
        final SubLevelOccluders.Occluder[] occluders;
        final LightPathFlood[] floods;

        Paths(double sourceX, double sourceY, double sourceZ, LightPathFlood world, SubLevelOccluders.Occluder[] occluders, LightPathFlood[] floods) {
            this.sourceX = sourceX;
            this.sourceY = sourceY;
            this.sourceZ = sourceZ;
            this.world = world;
            this.occluders = occluders;
            this.floods = floods;
        }

        public double sourceX() {return this.sourceX;}

        public double sourceY() {return this.sourceY;}

        public double sourceZ() {return this.sourceZ;}

        /**
         * Whether {@code other} uses the same flood instances as this one.
         */
        public boolean sameFloods(Paths other) {
            // Floods are compared by identity, not content. Occluders are not compared, only their
            // floods.
            if (other == null || other.world != this.world || other.floods.length != this.floods.length) {
                return false;
            }
            for (int i = 0; i < this.floods.length; i++) {
                if (other.floods[i] != this.floods[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The cached flood of one sub-level occluder around a source, with the state it was filled against.
     */
    private static final class SubFlood {
        SubLevelEnclosure.Result walls;
        int cellX;
        int cellY;
        int cellZ;
        int radius;
        // The world-to-plot transform the flood was last validated against.
        double[] pose;
        boolean worldDependent;
        int worldX;
        int worldY;
        int worldZ;
        LightPathFlood flood;
    }

    /**
     * Whether the reader reports any world walls inside the world-space bounding box of the plot cube of the given
     * radius around {@code (px, py, pz)}, taken from the cube's eight transformed corners.
     */
    private static boolean worldWallsNear(WorldWalls.Reader reader, SubLevelOccluders.Occluder occluder, int px, int py, int pz, int radius) {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (int corner = 0; corner < 8; corner++) {
            // Each of the three low bits of corner picks the low or high face on one axis. The
            // high face is +1 because cell p spans [p, p+1): px 10, radius 2 gives x from 8 to 13.
            double cx = (corner & 1) == 0 ? px - radius : px + radius + 1.0;
            double cy = (corner & 2) == 0 ? py - radius : py + radius + 1.0;
            double cz = (corner & 4) == 0 ? pz - radius : pz + radius + 1.0;
            double wx = occluder.worldX(cx, cy, cz);
            double wy = occluder.worldY(cx, cy, cz);
            double wz = occluder.worldZ(cx, cy, cz);
            minX = Math.min(minX, wx);
            minY = Math.min(minY, wy);
            minZ = Math.min(minZ, wz);
            maxX = Math.max(maxX, wx);
            maxY = Math.max(maxY, wy);
            maxZ = Math.max(maxZ, wz);
        }
        // The floored min and max form an inclusive cell box, so a corner lying exactly on a cell
        // boundary still pulls in that cell.
        return reader.anyWalls(Mth.floor(minX), Mth.floor(minY), Mth.floor(minZ), Mth.floor(maxX), Mth.floor(maxY), Mth.floor(maxZ));
    }


    /**
     * Scratch output for {@link WorldWalls#startCell}.
     */
    private static final int[] START = new int[3];

    private static final class Entry {
        boolean worldChecked;
        int sourceX, sourceY, sourceZ;
        int worldX, worldY, worldZ, worldRadius;
        LightPathFlood world;
        final Map<UUID, SubFlood> subs = new HashMap<>();
        long seen;
    }

    /**
     * This map, START and tick are plain static state, so build and tick must not run
     * concurrently.
     */
    private static final Long2ObjectOpenHashMap<Entry> cache = new Long2ObjectOpenHashMap<>();
    /** Stepped whenever cached floods may have changed. */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /** Entries idle longer than this are dropped. */
    private static final long EVICT_AFTER = 200;
    private static long tick;
    private static int lastOccluderGeneration = -1;
    private static boolean lastWorldWalls;

    private LightPaths() {}

    /**
     * The current cache generation, stepped by {@link #tick} when something changed and by {@link #clear}.
     */
    public static int generation() {
        return GENERATION.get();
    }

    /**
     * Whether any path machinery is active: world walls are enabled or any sub-level occluder exists.
     */
    public static boolean active() {
        return WorldWalls.enabled() || SubLevelOccluders.all().length != 0;
    }

    /** Cache key for a dynamic light owner — disjoint high bits keep the two owner kinds from colliding. */
    public static long entityKey(int entityId) {
        // The id is masked to 32 bits so a negative id doesn't sign-extend over the tag bits; -1
        // becomes 0x1000_0000_FFFF_FFFF.
        return 0x1000_0000_0000_0000L | (entityId & 0xFFFF_FFFFL);
    }

    /** Cache key for a structure light, in a value space disjoint from {@link #entityKey}. */
    public static long structureKey(int serial, int index) {
        // The index keeps its low 28 bits and the serial starts at bit 28; serial 3, index 5 gives
        // 0x2000_0000_3000_0005.
        return 0x2000_0000_0000_0000L | ((long) serial << 28) | (index & 0xFFF_FFFFL);
    }

    /**
     * Advances the tick counter, drops floods invalidated by world wall changes or toggling, steps the generation if
     * anything changed, and every 32 ticks evicts entries idle for longer than {@link #EVICT_AFTER}.
     */
    public static void tick() {
        tick++;
        boolean walls = WorldWalls.enabled();
        boolean changed = false;
        // Toggling world walls drops every world flood. Sub floods stay, and build revalidates
        // them lazily.
        if (walls != lastWorldWalls) {
            lastWorldWalls = walls;
            for (Entry entry : cache.values()) {
                entry.worldChecked = false;
                entry.world = null;
            }
            changed = true;
        }
        if (WorldWalls.hasChanges()) {
            for (Entry entry : cache.values()) {
                if (entry.worldChecked && WorldWalls.touches(entry.worldX, entry.worldY, entry.worldZ, entry.worldRadius)) {
                    entry.worldChecked = false;
                    entry.world = null;
                    changed = true;
                }
                for (SubFlood sub : entry.subs.values()) {
                    // A sub flood's plot cube, seeded up to a cell off the source, reaches radius + 1.5
                    // along each plot axis; turned by any pose it stays within sqrt(3) times that
                    // along each world axis.
                    if (sub.flood != null && WorldWalls.touches(sub.worldX, sub.worldY, sub.worldZ, (int) Math.ceil((sub.radius + 1.5) * Math.sqrt(3)))) {
                        sub.flood = null;
                        changed = true;
                    }
                }
            }
        }
        // Changes are cleared every tick, whether or not they touched anything, so each change
        // invalidates floods only once.
        WorldWalls.clearChanges();
        int occluders = SubLevelOccluders.generation();
        // A new occluder generation only steps GENERATION. The sub floods themselves are rechecked
        // in build.
        if (occluders != lastOccluderGeneration) {
            lastOccluderGeneration = occluders;
            changed = true;
        }
        if (changed) {
            GENERATION.incrementAndGet();
        }
        // Eviction runs only every 32 ticks, so an idle entry can last up to about 231 ticks
        // instead of 200.
        if ((tick & 31L) == 0L) {
            cache.long2ObjectEntrySet().removeIf(e -> tick - e.getValue().seen > EVICT_AFTER);
        }
    }

    public static void clear() {
        cache.clear();
        // Pending wall changes are discarded with the cache, so they can't invalidate floods built
        // after the clear.
        WorldWalls.clearChanges();
        GENERATION.incrementAndGet();
    }

    /**
     * The paths for one source, or {@code null} when there is neither a world flood nor any sub-level occluder near it.
     */
    public static Paths build(long key, double x, double y, double z, double reach, UUID ownSubLevel, int ownPlotX, int ownPlotY, int ownPlotZ) {
        boolean walls = WorldWalls.enabled();
        SubLevelOccluders.Occluder[] all = SubLevelOccluders.all();
        if (!walls && all.length == 0) {
            return null;
        }
        int radius = LightPathFlood.radiusFor(reach);
        Entry entry = cache.get(key);
        if (entry == null) {
            entry = new Entry();
            cache.put(key, entry);
        }
        entry.seen = tick;

        LightPathFlood world = null;
        if (walls) {
            int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
            // A smaller radius reuses the larger cached flood. Only a new source cell or a larger
            // radius forces a refill.
            if (!entry.worldChecked || entry.sourceX != bx || entry.sourceY != by || entry.sourceZ != bz || entry.worldRadius < radius) {
                entry.sourceX = bx;
                entry.sourceY = by;
                entry.sourceZ = bz;
                // startCell may move the seed away from the source cell. sourceX/Y/Z keep the
                // floored source for the reuse test, and worldX/Y/Z keep the seed for the touches
                // test in tick().
                WorldWalls.startCell(x, y, z, START);
                bx = START[0];
                by = START[1];
                bz = START[2];
                entry.worldChecked = true;
                entry.worldX = bx;
                entry.worldY = by;
                entry.worldZ = bz;
                entry.worldRadius = radius;
                entry.world = WorldWalls.flood(bx, by, bz, radius);
            }
            world = entry.world;
        }

        List<SubLevelOccluders.Occluder> hits = null;
        List<LightPathFlood> floods = null;
        for (SubLevelOccluders.Occluder occluder : all) {
            // The source's own sub-level always takes part, even when near() is false, and it uses
            // the caller's plot cell instead of a projected one.
            boolean own = occluder.owner.equals(ownSubLevel);
            if (!own && !occluder.near(x, y, z, reach)) {
                continue;
            }
            int px, py, pz;
            if (own) {
                px = ownPlotX;
                py = ownPlotY;
                pz = ownPlotZ;
            } else {
                double fx = occluder.plotX(x, y, z);
                double fy = occluder.plotY(x, y, z);
                double fz = occluder.plotZ(x, y, z);
                px = Mth.floor(fx);
                py = Mth.floor(fy);
                pz = Mth.floor(fz);
                if (occluder.blocked(px, py, pz)) {
                    // The source rounds into a blocked plot cell, which would seed nothing; step out through the
                    // nearest face whose neighbour is open.
                    int face = openFace(occluder, px, py, pz, fx - px, fy - py, fz - pz);
                    // When every neighbour is blocked, the blocked cell itself stays the seed.
                    if (face >= 0) {
                        px += face == 0 ? -1 : face == 1 ? 1 : 0;
                        py += face == 2 ? -1 : face == 3 ? 1 : 0;
                        pz += face == 4 ? -1 : face == 5 ? 1 : 0;
                    }
                }
            }
            SubFlood sub = entry.subs.get(occluder.owner);
            if (sub == null) {
                sub = new SubFlood();
                entry.subs.put(occluder.owner, sub);
            }
            boolean stale = sub.flood == null || sub.walls != occluder.walls || sub.cellX != px || sub.cellY != py || sub.cellZ != pz || sub.radius < radius;
            // Identity is checked first so an unchanged pose array skips the element compare. A
            // null pose only occurs before the first fill, when stale is already true.
            boolean moved = sub.pose != occluder.worldToPlot && !Arrays.equals(sub.pose, occluder.worldToPlot);
            // Acquired at most once per occluder and reused for the refill below.
            WorldWalls.Reader reader = null;
            // Only a pose change here: cell, radius and walls still match, so the flood is kept
            // unless world walls could now reach it.
            if (!stale && moved) {
                if (sub.worldDependent) {
                    // World walls shaped the last fill, so a moved pose invalidates it.
                    stale = true;
                } else {
                    reader = WorldWalls.reader();
                    if (reader != null && worldWallsNear(reader, occluder, px, py, pz, radius)) {
                        // After the move, world walls lie near the flood.
                        stale = true;
                    } else {
                        // Adopting the new pose makes the next tick's check a cheap identity hit
                        // while nothing moves. The source moved with it, so tick() tests wall
                        // changes around where it stands now.
                        sub.pose = occluder.worldToPlot;
                        sub.worldX = Mth.floor(x);
                        sub.worldY = Mth.floor(y);
                        sub.worldZ = Mth.floor(z);
                    }
                }
            }
            if (stale) {
                if (reader == null) {
                    reader = WorldWalls.reader();
                }
                // Whether world walls are near is worked out again at refill, because the pose or
                // cell may differ from the last fill.
                boolean dependent = reader != null && worldWallsNear(reader, occluder, px, py, pz, radius);
                sub.walls = occluder.walls;
                sub.cellX = px;
                sub.cellY = py;
                sub.cellZ = pz;
                sub.radius = radius;
                sub.pose = occluder.worldToPlot;
                sub.worldDependent = dependent;
                // This is the floored world source, not the plot cell. tick() tests it against
                // wall changes within the flood's world reach.
                sub.worldX = Mth.floor(x);
                sub.worldY = Mth.floor(y);
                sub.worldZ = Mth.floor(z);
                if (dependent) {
                    // A final copy of reader, which the lambda can capture because reader itself
                    // is reassigned above. World walls are sampled at each plot cell's centre
                    // mapped into world space.
                    WorldWalls.Reader terrain = reader;
                    sub.flood = LightPathFlood.fill(px, py, pz, radius,
                            (cx, cy, cz) -> occluder.blocked(cx, cy, cz)
                                    || terrain.wall(
                                    Mth.floor(occluder.worldX(cx + 0.5, cy + 0.5, cz + 0.5)),
                                    Mth.floor(occluder.worldY(cx + 0.5, cy + 0.5, cz + 0.5)),
                                    Mth.floor(occluder.worldZ(cx + 0.5, cy + 0.5, cz + 0.5))));
                } else {
                    sub.flood = LightPathFlood.fill(px, py, pz, radius, occluder::blocked);
                }
            }
            if (hits == null) {
                hits = new ArrayList<>(2);
                floods = new ArrayList<>(2);
            }
            hits.add(occluder);
            floods.add(sub.flood);
        }
        // Occluders that were not hit this call are dropped. The size check skips the stream when
        // every cached sub was hit. With no hits, kept is null and every sub is removed.
        if (entry.subs.size() > (hits == null ? 0 : hits.size())) {
            List<SubLevelOccluders.Occluder> kept = hits;
            entry.subs.keySet().removeIf(owner -> kept == null || kept.stream().noneMatch(o -> o.owner.equals(owner)));
        }
        if (world == null && hits == null) {
            return null;
        }
        return new Paths(x, y, z, world,
                hits == null ? new SubLevelOccluders.Occluder[0] : hits.toArray(new SubLevelOccluders.Occluder[0]),
                floods == null ? new LightPathFlood[0] : floods.toArray(new LightPathFlood[0]));
    }

    /**
     * The face of a blocked cell to step through: faces are tried in order of the smallest gap between the fractional
     * position and the face, and the first whose neighbour is open wins. {@code -1} if every neighbour is blocked.
     */
    private static int openFace(SubLevelOccluders.Occluder occluder, int px, int py, int pz, double fx, double fy, double fz) {
        int tried = 0;
        // Each pass takes the untried face with the smallest gap, and ties go to the lower face
        // index. With fractions (0.2, 0.9, 0.5) the gaps are 0.2, 0.8, 0.9, 0.1, 0.5, 0.5, so +y
        // (face 3) is tried first and -x (face 0) second.
        for (int pass = 0; pass < 6; pass++) {
            int face = -1;
            double best = Double.MAX_VALUE;
            for (int f = 0; f < 6; f++) {
                if ((tried & (1 << f)) != 0) continue;
                double gap = switch (f) {
                    case 0 -> fx;
                    case 1 -> 1.0 - fx;
                    case 2 -> fy;
                    case 3 -> 1.0 - fy;
                    case 4 -> fz;
                    default -> 1.0 - fz;
                };
                if (gap < best) {
                    best = gap;
                    face = f;
                }
            }
            // Each pass has at least one untried face, and every gap lies in [0, 1], so face is
            // always set here.
            tried |= 1 << face;
            int nx = px + (face == 0 ? -1 : face == 1 ? 1 : 0);
            int ny = py + (face == 2 ? -1 : face == 3 ? 1 : 0);
            int nz = pz + (face == 4 ? -1 : face == 5 ? 1 : 0);
            if (!occluder.blocked(nx, ny, nz)) {
                return face;
            }
        }
        return -1;
    }

    /**
     * Returns the flood of the first occluder with this owner, or null when paths is null or the
     * owner was not near the source.
     */
    public static LightPathFlood floodFor(Paths paths, UUID owner) {
        if (paths == null) {
            return null;
        }
        SubLevelOccluders.Occluder[] occluders = paths.occluders;
        for (int i = 0; i < occluders.length; i++) {
            if (occluders[i].owner.equals(owner)) {
                return paths.floods[i];
            }
        }
        return null;
    }

    // Per-thread, so queries running concurrently on different threads don't clobber each other.
    private static final class PlotQuery {
        UUID owner;
        int x, y, z;
    }

    private static final ThreadLocal<PlotQuery> PLOT_QUERY = ThreadLocal.withInitial(PlotQuery::new);
    /** Count of threads currently inside a plot query — lets the per-corner path skip the ThreadLocal lookup at rest. */
    private static final AtomicInteger PLOT_QUERIES_ACTIVE = new AtomicInteger();

    /**
     * Sets, for the current thread, a plot cell on {@code owner}'s sub-level that {@link #detour} uses for that
     * sub-level's flood instead of projecting the sample. Paired with {@link #endPlotQuery}.
     */
    public static void beginPlotQuery(UUID owner, int plotX, int plotY, int plotZ) {
        PlotQuery query = PLOT_QUERY.get();
        // The counter moves only when the owner goes from null to set, so a repeated begin doesn't
        // count this thread twice.
        if (query.owner == null) {
            PLOT_QUERIES_ACTIVE.incrementAndGet();
        }
        query.owner = owner;
        query.x = plotX;
        query.y = plotY;
        query.z = plotZ;
    }

    /**
     * The {@code owner} a {@link #beginPlotQuery} has set on this thread, or {@code null}; when set, its cell is written
     * into {@code cellOut}.
     */
    public static UUID plotQueryOwner(int[] cellOut) {
        if (PLOT_QUERIES_ACTIVE.get() == 0) {
            return null;
        }
        PlotQuery query = PLOT_QUERY.get();
        if (query.owner != null) {
            cellOut[0] = query.x;
            cellOut[1] = query.y;
            cellOut[2] = query.z;
        }
        return query.owner;
    }

    public static void endPlotQuery() {
        PlotQuery query = PLOT_QUERY.get();
        // An end without a matching begin leaves the counter unchanged.
        if (query.owner != null) {
            query.owner = null;
            PLOT_QUERIES_ACTIVE.decrementAndGet();
        }
    }

    /**
     * The detour for one sample: the world flood's detour, raised to the largest detour of any sub-level flood that the
     * current plot query names or that the source-to-sample segment touches. Infinite as soon as any of them is.
     */
    public static double detour(Paths paths, double qx, double qy, double qz) {
        // With no paths there is no occlusion, so the detour is zero.
        if (paths == null) {
            return 0;
        }
        double total = 0;
        LightPathFlood world = paths.world;
        if (world != null) {
            double d = world.detour(Mth.floor(qx), Mth.floor(qy), Mth.floor(qz));
            // An infinite detour means the sample is unreachable, so no other flood can change the
            // result.
            if (d == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY;
            total = d;
        }
        SubLevelOccluders.Occluder[] occluders = paths.occluders;
        if (occluders.length == 0) {
            return total;
        }
        PlotQuery query = PLOT_QUERIES_ACTIVE.get() != 0 ? PLOT_QUERY.get() : null;
        UUID queryOwner = query == null ? null : query.owner;
        for (int i = 0; i < occluders.length; i++) {
            SubLevelOccluders.Occluder occluder = occluders[i];
            // The queried sub-level is sampled at its plot cell whether or not the segment touches
            // it.
            if (queryOwner != null && queryOwner.equals(occluder.owner)) {
                // Sample at the queried plot cell directly.
                double d = paths.floods[i].detour(query.x, query.y, query.z);
                if (d == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY;
                // Sub-level detours combine by maximum, not sum, so total never exceeds the
                // largest single detour.
                total = Math.max(total, d);
            } else if (occluder.segmentTouches(paths.sourceX, paths.sourceY, paths.sourceZ, qx, qy, qz)) {
                // Sample at the sample point projected into plot space.
                double d = paths.floods[i].detourAt(occluder.plotX(qx, qy, qz), occluder.plotY(qx, qy, qz), occluder.plotZ(qx, qy, qz));
                if (d == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY;
                total = Math.max(total, d);
            }
        }
        return total;
    }

}
