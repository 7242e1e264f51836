package xyz.telleza.contraptionlights.lamb;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.light.LightSpace;
import xyz.telleza.contraptionlights.light.color.ColorLightRefresh;
import xyz.telleza.contraptionlights.light.color.EntityLightColor;
import xyz.telleza.contraptionlights.light.color.LightColorMath;
import xyz.telleza.contraptionlights.light.occlusion.LightPaths;

/**
 * A lock-free snapshot of LambDynamicLights' entity light sources for the world-to-contraption
 * boost.
 *
 * <p>LambDynamicLights' source set is read by reflection (field + {@link MethodHandle}s).
 * {@link #refresh()} copies every emitting entity source (position, luminance, hue and
 * {@link LightSpace} signature) into an immutable {@link Snapshot}; the samplers read that
 * snapshot without locking, filtering sources per voxel by their {@link LightSpace} signature.
 */
public final class LdlEntityLightSources {

    /** Entity-source reach in blocks: light falls linearly from the source's luminance to 0 here. */
    private static final double MAX_RADIUS = 7.75;
    private static final double MAX_RADIUS_SQUARED = MAX_RADIUS * MAX_RADIUS;

    private static boolean bound;
    private static Object ldlInstance;
    private static Field sourcesField;
    private static Class<?> entitySourceClass;
    private static MethodHandle getX;
    private static MethodHandle getY;
    private static MethodHandle getZ;
    private static MethodHandle getLuminance;

    private LdlEntityLightSources() {}

    /** Parallel arrays of sources: where, how bright, which hue, in which light space. */
    private static final class Snapshot {
        static final Snapshot EMPTY = new Snapshot(
                new double[0],
                new double[0],
                new double[0],
                new int[0],
                new int[0],
                null,
                null,
                null,
                0);

        final double[] x;
        final double[] y;
        final double[] z;
        final int[] lum;
        /** The source hues, resolved at snapshot time. {@code 0} = monochrome. */
        final int[] hue;
        /**
         * Each source's {@link LightSpace} signature, captured once per refresh so the per-voxel
         * sample needs only one {@code queryAt} per voxel. Null when no source has a non-zero
         * signature or when LightSpace was inactive at capture.
         */
        final long[] space;
        /**
         * Each source's {@link LightPaths}, built on the client tick, and the same keyed by entity
         * id. Both null when no source has paths.
         */
        final LightPaths.Paths[] paths;
        final Int2ObjectMap<LightPaths.Paths> pathsById;

        final int count;

        Snapshot(double[] x, double[] y, double[] z, int[] lum, int[] hue, long[] space,
                 LightPaths.Paths[] paths, Int2ObjectMap<LightPaths.Paths> pathsById, int count) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.lum = lum;
            this.hue = hue;
            this.space = space;
            this.paths = paths;
            this.pathsById = pathsById;
            this.count = count;
        }
    }

    private static volatile Snapshot snapshot = Snapshot.EMPTY;

    /** Per-entity hue seen at the last refresh, used to relight around an entity whose hue changes. */
    private static final int NO_HUE = -1;

    private static final Int2IntOpenHashMap knownHue = new Int2IntOpenHashMap();
    private static final IntOpenHashSet seen = new IntOpenHashSet();

    static {
        knownHue.defaultReturnValue(NO_HUE);
    }

    // Scratch buffers reused across refreshes; grown on demand.
    private static double[] sx = new double[16];
    private static double[] sy = new double[16];
    private static double[] sz = new double[16];
    private static int[] slum = new int[16];
    private static int[] shue = new int[16];
    private static LightPaths.Paths[] spaths = new LightPaths.Paths[16];

    private static synchronized void bind() {
        if (bound) {
            return;
        }
        try {
            Class<?> ldl = Class.forName("dev.lambdaurora.lambdynlights.LambDynLights");
            Object instance = ldl.getMethod("get").invoke(null);
            if (instance == null) {
                return; // leave unbound so a later call retries
            }
            Field field = ldl.getDeclaredField("dynamicLightSources");
            field.setAccessible(true);
            entitySourceClass =
                    Class.forName("dev.lambdaurora.lambdynlights.engine.source.EntityDynamicLightSource");
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            getX = lookup.unreflect(entitySourceClass.getMethod("getDynamicLightX"));
            getY = lookup.unreflect(entitySourceClass.getMethod("getDynamicLightY"));
            getZ = lookup.unreflect(entitySourceClass.getMethod("getDynamicLightZ"));
            getLuminance = lookup.unreflect(entitySourceClass.getMethod("getLuminance"));
            ldlInstance = instance;
            sourcesField = field;
            bound = true;
        } catch (Throwable t) {
            bound = true; // don't re-probe on every call
            ContraptionLights.LOGGER.warn(
                    "Could not bind to LambDynamicLights' light source set; "
                            + "world-to-contraption boost uses the slower engine path",
                    t);
        }
    }

    /** True once bound; binds lazily on first use. */
    public static boolean isAvailable() {
        if (!bound) {
            bind();
        }
        return sourcesField != null;
    }

    /**
     * Re-snapshot LambDynamicLights' current entity sources with positive luminance and publish
     * them as an immutable {@link Snapshot}.
     */
    public static void refresh() {
        if (!isAvailable()) {
            return;
        }
        try {
            Object raw = sourcesField.get(ldlInstance);
            if (!(raw instanceof Set<?> sources)) {
                return;
            }
            int n = 0;
            boolean routed = LightPaths.active();
            Int2ObjectOpenHashMap<LightPaths.Paths> pathsById = null;
            for (Object source : sources) {
                if (!entitySourceClass.isInstance(source)) {
                    continue;
                }
                int lum = (int) getLuminance.invoke(source);
                if (lum <= 0) {
                    continue;
                }
                if (n == slum.length) {
                    grow(n);
                }
                sx[n] = (double) getX.invoke(source);
                sy[n] = (double) getY.invoke(source);
                sz[n] = (double) getZ.invoke(source);
                slum[n] = lum;
                if (source instanceof Entity entity) {
                    // Resolve the hue at snapshot time and relight around the entity when it changes.
                    shue[n] = EntityLightColor.hueOf(entity);
                    noteHue(entity.getId(), shue[n], sx[n], sy[n], sz[n], lum);
                    // Paths reach as far as the light does.
                    spaths[n] = routed ? LightPaths.build(LightPaths.entityKey(entity.getId()),
                            sx[n], sy[n], sz[n], lum * MAX_RADIUS / 15.0, null, 0, 0, 0) : null;
                    if (spaths[n] != null) {
                        if (pathsById == null) {
                            pathsById = new Int2ObjectOpenHashMap<>();
                        }
                        pathsById.put(entity.getId(), spaths[n]);
                    }
                } else {
                    shue[n] = 0;
                    spaths[n] = null;
                }
                n++;
            }
            double[] outX = new double[n];
            double[] outY = new double[n];
            double[] outZ = new double[n];
            int[] outLum = new int[n];
            int[] outHue = new int[n];
            System.arraycopy(sx, 0, outX, 0, n);
            System.arraycopy(sy, 0, outY, 0, n);
            System.arraycopy(sz, 0, outZ, 0, n);
            System.arraycopy(slum, 0, outLum, 0, n);
            System.arraycopy(shue, 0, outHue, 0, n);
            // Capture each source's light space once per source so the per-voxel sample can
            // filter by it. Allocated only when LightSpace is active and a source has a space.
            long[] outSpace = null;
            if (LightSpace.isActive()) {
                for (int i = 0; i < n; i++) {
                    long space = LightSpace.at(outX[i], outY[i], outZ[i]);
                    if (space != 0L) {
                        if (outSpace == null) {
                            outSpace = new long[n];
                        }
                        outSpace[i] = space;
                    }
                }
            }
            LightPaths.Paths[] outPaths = pathsById == null ? null : Arrays.copyOf(spaths, n);
            Arrays.fill(spaths, 0, n, null);
            snapshot = new Snapshot(outX, outY, outZ, outLum, outHue, outSpace, outPaths, pathsById, n);
            forget();
        } catch (Throwable ignored) {
            // Keeps the previous snapshot on any reflection failure.
        }
    }

    /** Records the entity's hue; relights around it when the hue changed, except for a first
     * sighting of a monochrome source. */
    private static void noteHue(int id, int hue, double x, double y, double z, int lum) {
        seen.add(id);
        int previous = knownHue.put(id, hue);
        if (previous == hue || (previous == NO_HUE && hue == 0)) {
            return;
        }
        ColorLightRefresh.around(BlockPos.containing(x, y, z), lum);
    }

    /** Prune the hue map to the ids seen during the last {@link #refresh()}. */
    private static void forget() {
        if (knownHue.size() != seen.size()) {
            IntIterator it = knownHue.keySet().iterator();
            while (it.hasNext()) {
                if (!seen.contains(it.nextInt())) {
                    it.remove();
                }
            }
        }
        seen.clear();
    }

    private static void grow(int atLeast) {
        int size = Math.max(atLeast + 1, slum.length * 2);
        double[] nx = new double[size];
        double[] ny = new double[size];
        double[] nz = new double[size];
        int[] nl = new int[size];
        int[] nh = new int[size];
        LightPaths.Paths[] np = new LightPaths.Paths[size];
        System.arraycopy(sx, 0, nx, 0, slum.length);
        System.arraycopy(sy, 0, ny, 0, slum.length);
        System.arraycopy(sz, 0, nz, 0, slum.length);
        System.arraycopy(slum, 0, nl, 0, slum.length);
        System.arraycopy(shue, 0, nh, 0, slum.length);
        System.arraycopy(spaths, 0, np, 0, slum.length);
        sx = nx;
        sy = ny;
        sz = nz;
        slum = nl;
        shue = nh;
        spaths = np;
    }

    /** Order-significant hash of the sources whose light space belongs to {@code subId}: space,
     * luminance and half-block position. {@code 0} when there are none. */
    public static long signatureForSub(int subId) {
        Snapshot s = snapshot;
        long[] spaces = s.space;
        if (s.count == 0 || spaces == null) {
            return 0L;
        }
        long hash = 1L;
        for (int i = 0; i < s.count; i++) {
            long space = spaces[i];
            if (space == 0L || LightSpace.subIdOf(space) != subId) {
                continue;
            }
            hash = hash * 31L + space;
            hash = hash * 31L + s.lum[i];
            hash = hash * 31L + (long) Math.floor(s.x[i] * 2.0);
            hash = hash * 31L + (long) Math.floor(s.y[i] * 2.0);
            hash = hash * 31L + (long) Math.floor(s.z[i] * 2.0);
        }
        return hash;
    }

    /**
     * The strongest entity light at the voxel's center: linear radial falloff, no occlusion,
     * only sources in the voxel's {@link LightSpace}. Clamped to [0, 15].
     */
    public static double sampleAt(int blockX, int blockY, int blockZ) {
        Snapshot s = snapshot;
        int count = s.count;
        if (count == 0) {
            return 0.0;
        }
        double qx = blockX + 0.5;
        double qy = blockY + 0.5;
        double qz = blockZ + 0.5;
        double[] xs = s.x;
        double[] ys = s.y;
        double[] zs = s.z;
        int[] lums = s.lum;
        long[] spaces = s.space;
        long querySpace = LightSpace.isActive() ? LightSpace.queryAt(blockX, blockY, blockZ) : 0L;
        // Filter by space only when either the voxel or some source has one.
        boolean sealed = querySpace != 0L || spaces != null;
        double best = 0.0;
        for (int i = 0; i < count; i++) {
            if (sealed && (spaces == null ? 0L : spaces[i]) != querySpace) {
                continue;
            }
            double dx = qx - xs[i];
            double dy = qy - ys[i];
            double dz = qz - zs[i];
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq > MAX_RADIUS_SQUARED) {
                continue;
            }
            double light = lums[i] - (Math.sqrt(distSq) / MAX_RADIUS) * 15.0;
            if (light > best) {
                best = light;
            }
        }
        return Mth.clamp(best, 0.0, 15.0);
    }

    /**
     * The colored twin of {@link #sampleAt}: same filter and falloff, but every passing source with
     * a non-zero hue adds its hue weighted by its light into {@code out}.
     */
    public static void accumulate(int blockX, int blockY, int blockZ, float[] out) {
        Snapshot s = snapshot;
        int count = s.count;
        if (count == 0) {
            return;
        }
        double cx = blockX + 0.5;
        double cy = blockY + 0.5;
        double cz = blockZ + 0.5;
        double[] xs = s.x;
        double[] ys = s.y;
        double[] zs = s.z;
        int[] lums = s.lum;
        int[] hues = s.hue;
        long[] spaces = s.space;
        long querySpace = LightSpace.isActive() ? LightSpace.queryAt(blockX, blockY, blockZ) : 0L;
        boolean sealed = querySpace != 0L || spaces != null;
        for (int i = 0; i < count; i++) {
            int hue = i < hues.length ? hues[i] : 0;
            if (hue == 0) {
                continue;
            }
            if (sealed && (spaces == null ? 0L : spaces[i]) != querySpace) {
                continue;
            }
            double dx = cx - xs[i];
            double dy = cy - ys[i];
            double dz = cz - zs[i];
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq > MAX_RADIUS_SQUARED) {
                continue;
            }
            double light = lums[i] - (Math.sqrt(distSq) / MAX_RADIUS) * 15.0;
            if (light > 0.0) {
                LightColorMath.addHue(out, hue, light);
            }
        }
    }

    /** Whether any current source has light paths. */
    public static boolean anyPaths() {
        return snapshot.pathsById != null;
    }

    /**
     * An entity source's level {@code value} at {@code pos}, lowered by the detour its paths take to
     * the block centre, with the sampler's falloff; {@code 0} where no path reaches, and unchanged
     * for a source without paths.
     */
    public static double occludedLevel(Object source, double value, BlockPos pos) {
        Int2ObjectMap<LightPaths.Paths> byId = snapshot.pathsById;
        if (byId == null || !(source instanceof Entity entity)) {
            return value;
        }
        LightPaths.Paths paths = byId.get(entity.getId());
        if (paths == null) {
            return value;
        }
        double detour = LightPaths.detour(paths, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (detour == Double.POSITIVE_INFINITY) {
            return 0.0;
        }
        return Math.max(0.0, value - (detour / MAX_RADIUS) * 15.0);
    }

    /**
     * Raises {@code out[0]} to the strongest entity light at the exact point without walls, and
     * {@code out[1]} to the strongest with each source's detour added to its distance (a source no
     * path reaches adds nothing). Same filter and falloff as {@link #sampleAt}, unclamped.
     */
    public static void samplePoint(double x, double y, double z, double[] out) {
        Snapshot s = snapshot;
        int count = s.count;
        if (count == 0) {
            return;
        }
        long[] spaces = s.space;
        LightPaths.Paths[] paths = s.paths;
        long querySpace = LightSpace.isActive() ? LightSpace.queryAt(Mth.floor(x), Mth.floor(y), Mth.floor(z)) : 0L;
        boolean sealed = querySpace != 0L || spaces != null;
        for (int i = 0; i < count; i++) {
            if (sealed && (spaces == null ? 0L : spaces[i]) != querySpace) {
                continue;
            }
            double dx = x - s.x[i];
            double dy = y - s.y[i];
            double dz = z - s.z[i];
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double light = s.lum[i] - (distance / MAX_RADIUS) * 15.0;
            if (light <= 0.0) {
                continue;
            }
            out[0] = Math.max(out[0], light);
            double detour = paths == null || paths[i] == null ? 0.0 : LightPaths.detour(paths[i], x, y, z);
            // An infinite detour gives negative infinity, which never raises out[1].
            out[1] = Math.max(out[1], s.lum[i] - ((distance + detour) / MAX_RADIUS) * 15.0);
        }
    }

    /** Add every section within reach of a current source to {@code out}. */
    public static void collectLitSections(LongSet out) {
        Snapshot s = snapshot;
        int count = s.count;
        for (int i = 0; i < count; i++) {
            double reach = (s.lum[i] * MAX_RADIUS) / 15.0;
            int minSX = SectionPos.blockToSectionCoord(Mth.floor(s.x[i] - reach));
            int maxSX = SectionPos.blockToSectionCoord(Mth.floor(s.x[i] + reach));
            int minSY = SectionPos.blockToSectionCoord(Mth.floor(s.y[i] - reach));
            int maxSY = SectionPos.blockToSectionCoord(Mth.floor(s.y[i] + reach));
            int minSZ = SectionPos.blockToSectionCoord(Mth.floor(s.z[i] - reach));
            int maxSZ = SectionPos.blockToSectionCoord(Mth.floor(s.z[i] + reach));
            for (int sx = minSX; sx <= maxSX; sx++) {
                for (int sy = minSY; sy <= maxSY; sy++) {
                    for (int sz = minSZ; sz <= maxSZ; sz++) {
                        out.add(SectionPos.asLong(sx, sy, sz));
                    }
                }
            }
        }
    }

    /** Drop the snapshot. */
    public static void reset() {
        snapshot = Snapshot.EMPTY;
    }
}
