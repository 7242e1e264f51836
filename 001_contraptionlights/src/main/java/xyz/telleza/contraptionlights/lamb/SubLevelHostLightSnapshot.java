/*
 * Publishes a lock-free snapshot of contraption-hosted light sources that voxel samplers read to
 * find the strongest light at a world block. Callers fill a Builder, then hand it to publish,
 * which copies the builder's parallel lists into arrays, records the sources' block bounds widened
 * by a margin, and buckets source indices into 8-block cells keyed by packCell. The new Snap is
 * assigned to a single volatile field, so readers that copy the field once see either the old or
 * the new snapshot whole. sampleAt scans only the voxel's cell and its 26 neighbours, and with
 * colored light enabled also sums hues and hands a tint to DynamicLightColor.
 */
package xyz.telleza.contraptionlights.lamb;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.util.Mth;

import xyz.telleza.contraptionlights.config.LightTuning;
import xyz.telleza.contraptionlights.light.LightSpace;
import xyz.telleza.contraptionlights.light.color.ColorLightEngine;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.DynamicLightColor;
import xyz.telleza.contraptionlights.light.color.LightColorMath;

/**
 * A snapshot of the light sources emitted by contraption-hosted sub-levels, sampled per world
 * voxel. Sources are bucketed into an 8-block cell grid at publish time; the arrays behind it are
 * immutable, so sampling needs no locking.
 */
public final class SubLevelHostLightSnapshot {
    /** Light lost per block of distance: 15 levels over 7.75 blocks. */
    private static final double FALLOFF = 1.935483870967742;
    /** Margin around the sources' block bounds outside of which sampling returns 0 early. */
    private static final int BOUNDS_MARGIN = 128;

    /**
     * Immutable once built: index i in x, y, z, lum and hue describes the same source, and count
     * equals the arrays' length.
     */
    private static final class Snap {
        /**
         * The empty snapshot has a null grid and count 0, and sampleAt returns 0 for it before
         * touching any array.
         */
        static final Snap EMPTY = new Snap(
                new double[0],
                new double[0],
                new double[0],
                new int[0],
                new int[0],
                null,
                0,
                0, 0, 0,
                0, 0, 0);

        final double[] x;
        final double[] y;
        final double[] z;
        final int[] lum;
        final int[] hue;
        /** Packed cell coordinate to the indices of the sources in that cell. */
        final Long2ObjectMap<int[]> grid;
        final int count;
        /**
         * The bounds fields hold the sources' floored block bounds already widened by
         * BOUNDS_MARGIN, so sampleAt compares the voxel against them directly.
         */
        final int minX;
        final int minY;
        final int minZ;
        final int maxX;
        final int maxY;
        final int maxZ;

        Snap(
                double[] x,
                double[] y,
                double[] z,
                int[] lum,
                int[] hue,
                Long2ObjectMap<int[]> grid,
                int count,
                int minX, int minY, int minZ,
                int maxX, int maxY, int maxZ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.lum = lum;
            this.hue = hue;
            this.grid = grid;
            this.count = count;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }

    /**
     * Readers copy this field into a local once per call, so one sample never mixes two snapshots
     * even if publish runs at the same time.
     */
    private static volatile Snap snap = Snap.EMPTY;

    private SubLevelHostLightSnapshot() {}

    /** True while the published snapshot holds at least one source. */
    public static boolean isActive() {
        return snap.count > 0;
    }

    /** Collects sources for the next {@link #publish}. Sources without luminance are skipped. */
    public static final class Builder {
        private final DoubleArrayList xs = new DoubleArrayList();
        private final DoubleArrayList ys = new DoubleArrayList();
        private final DoubleArrayList zs = new DoubleArrayList();
        private final IntArrayList lums = new IntArrayList();
        private final IntArrayList hues = new IntArrayList();

        /**
         * Every accepted source is added to all five lists together, which keeps them the same
         * length and lets isEmpty check only xs.
         */
        public void add(double x, double y, double z, int luminance, int hue) {
            if (luminance <= 0) {
                return;
            }
            xs.add(x);
            ys.add(y);
            zs.add(z);
            lums.add(luminance);
            hues.add(hue);
        }

        boolean isEmpty() {
            return xs.isEmpty();
        }

        void clear() {
            xs.clear();
            ys.clear();
            zs.clear();
            lums.clear();
            hues.clear();
        }
    }

    /** Replace the snapshot with the builder's sources; a null or empty builder clears it. */
    public static void publish(Builder builder) {
        if (builder == null || builder.isEmpty()) {
            snap = Snap.EMPTY;
            return;
        }
        // publish reads the builder but does not clear it, so the caller empties it through clear
        // before reuse.
        int count = builder.xs.size();
        double[] x = builder.xs.toDoubleArray();
        double[] y = builder.ys.toDoubleArray();
        double[] z = builder.zs.toDoubleArray();
        int[] lum = builder.lums.toIntArray();
        int[] hue = builder.hues.toIntArray();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        Long2ObjectOpenHashMap<IntArrayList> buckets = new Long2ObjectOpenHashMap<>();
        for (int i = 0; i < count; i++) {
            // Flooring first and shifting by 3 gives floor division by 8 for negatives too: block
            // -1 lands in cell -1 and block 8 lands in cell 1.
            int bx = Mth.floor(x[i]);
            int by = Mth.floor(y[i]);
            int bz = Mth.floor(z[i]);
            minX = Math.min(minX, bx);
            minY = Math.min(minY, by);
            minZ = Math.min(minZ, bz);
            maxX = Math.max(maxX, bx);
            maxY = Math.max(maxY, by);
            maxZ = Math.max(maxZ, bz);
            buckets.computeIfAbsent(packCell(bx >> 3, by >> 3, bz >> 3), k -> new IntArrayList()).add(i);
        }
        // The IntArrayList buckets become plain int arrays, so the published grid holds no
        // growable lists.
        Long2ObjectOpenHashMap<int[]> grid = new Long2ObjectOpenHashMap<>(buckets.size());
        for (Long2ObjectMap.Entry<IntArrayList> entry : buckets.long2ObjectEntrySet()) {
            grid.put(entry.getLongKey(), entry.getValue().toIntArray());
        }
        snap = new Snap(
                x, y, z, lum, hue, grid, count,
                minX - BOUNDS_MARGIN, minY - BOUNDS_MARGIN, minZ - BOUNDS_MARGIN,
                maxX + BOUNDS_MARGIN, maxY + BOUNDS_MARGIN, maxZ + BOUNDS_MARGIN);
    }

    /** Drop the snapshot. */
    public static void clear() {
        snap = Snap.EMPTY;
    }

    /**
     * The strongest host light at the voxel's center from the sources in the surrounding 3x3x3
     * cells, clamped to [0, 15]. Voxels inside a {@link LightSpace} get nothing. With colored light
     * enabled, the sources' hues are also accumulated and offered to {@link DynamicLightColor}.
     */
    public static double sampleAt(int bx, int by, int bz) {
        Snap s = snap;
        // Voxels more than BOUNDS_MARGIN blocks outside every source's block bounds return 0
        // without any grid lookup.
        if (s.count == 0 || s.grid == null
                || bx < s.minX || bx > s.maxX
                || by < s.minY || by > s.maxY
                || bz < s.minZ || bz > s.maxZ) {
            return 0.0;
        }
        // A voxel inside a LightSpace receives no host light at all, whatever sources are near.
        if (LightSpace.isActive() && LightSpace.atBlock(bx, by, bz) != 0L) {
            return 0.0;
        }
        double multiplier = LightTuning.luminanceMultiplier();
        double qx = bx + 0.5;
        double qy = by + 0.5;
        double qz = bz + 0.5;
        // The voxel's cell uses the same floor-by-8 shift as publish, so the keys looked up match
        // the keys stored.
        int cellX = bx >> 3;
        int cellY = by >> 3;
        int cellZ = bz >> 3;
        boolean coloured = ColorLightFeature.isEnabled();
        ColorLightEngine.Scratch scratch = coloured ? ColorLightFeature.scratch() : null;
        // The accumulator comes from shared scratch and is cleared before each sample so hues from
        // earlier voxels do not carry over.
        float[] accum = coloured ? scratch.hostTint() : null;
        if (coloured) {
            LightColorMath.clear(accum);
        }
        double best = 0.0;
        double[] xs = s.x;
        double[] ys = s.y;
        double[] zs = s.z;
        int[] lums = s.lum;
        int[] hues = s.hue;
        // Only sources in the 3x3x3 block of cells around the voxel are examined, which covers at
        // least 8 blocks in every direction from the voxel.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int[] ids = s.grid.get(packCell(cellX + dx, cellY + dy, cellZ + dz));
                    if (ids == null) {
                        continue;
                    }
                    for (int idx : ids) {
                        double ddx = qx - xs[idx];
                        double ddy = qy - ys[idx];
                        double ddz = qz - zs[idx];
                        double distSq = ddx * ddx + ddy * ddy + ddz * ddz;
                        // Reach is the distance at which light reaches 0: with luminance 15 and
                        // multiplier 1 it is 15 / 1.9355 = 7.75 blocks.
                        double reach = lums[idx] * multiplier / FALLOFF;
                        if (distSq > reach * reach) {
                            continue;
                        }
                        // Linear falloff: a luminance 15 source 4 blocks away gives 15 - 4 *
                        // 1.9355 = 7.26.
                        double light = lums[idx] * multiplier - Math.sqrt(distSq) * FALLOFF;
                        if (light > best) {
                            best = light;
                        }
                        // Every source within reach adds its hue weighted by its own light, not
                        // only the brightest one.
                        if (coloured && idx < hues.length) {
                            LightColorMath.addHue(accum, hues[idx], light);
                        }
                    }
                }
            }
        }
        // The clamp keeps the result in [0, 15] even when the multiplier pushes a source's
        // luminance above 15.
        double result = Mth.clamp(best, 0.0, 15.0);
        if (coloured) {
            DynamicLightColor.offer(scratch, bx, by, bz, result, LightColorMath.tint(accum));
        }
        return result;
    }

    /** Packs cell coordinates: 24 bits of x, 24 bits of z, 16 bits of y. */
    private static long packCell(int cellX, int cellY, int cellZ) {
        // Each coordinate is masked to its bit width before shifting, so negative cells fit their
        // field as two's complement; cellY -1 becomes 0xffff. Cells 2^24 apart in x or z, or 2^16
        // apart in y, share a key.
        return (long) (cellX & 0xffffff) << 40 | (long) (cellZ & 0xffffff) << 16 | cellY & 0xffff;
    }
}
