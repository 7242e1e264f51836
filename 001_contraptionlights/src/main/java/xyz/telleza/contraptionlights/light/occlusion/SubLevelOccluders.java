package xyz.telleza.contraptionlights.light.occlusion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import xyz.telleza.contraptionlights.sable.SubLevelEnclosure;

/**
 * The published occluders: per sub-level, the enclosure walls from {@link SubLevelEnclosure}
 * together with its world/plot pose transforms and world bounds.
 */
public final class SubLevelOccluders {
    private SubLevelOccluders() {}

    /** One published sub-level with its pose transforms and world bounding box. */
    public static final class Occluder {
        final UUID owner;
        final SubLevelEnclosure.Result walls;
        final double[] worldToPlot;
        final double[] plotToWorld;
        final double minX;
        final double minY;
        final double minZ;
        final double maxX;
        final double maxY;
        final double maxZ;

        /**
         * worldBounds holds min x, y, z then max x, y, z. Both transforms are row-major 3×4 affine
         * matrices with the translation at indices 3, 7 and 11. Arrays are kept by reference, so a
         * changed pose must arrive as a new array for StaticInflow to see it move.
         */
        public Occluder(UUID owner, SubLevelEnclosure.Result walls, double[] worldToPlot, double[] plotToWorld,
                        double[] worldBounds) {
            this.owner = owner;
            this.walls = walls;
            this.worldToPlot = worldToPlot;
            this.plotToWorld = plotToWorld;
            this.minX = worldBounds[0];
            this.minY = worldBounds[1];
            this.minZ = worldBounds[2];
            this.maxX = worldBounds[3];
            this.maxY = worldBounds[4];
            this.maxZ = worldBounds[5];
        }

        /** The sub-level's UUID. */
        public UUID owner() {
            return owner;
        }

        /** The enclosure classification. */
        public SubLevelEnclosure.Result walls() {
            return walls;
        }

        /** Whether a plot cell (block coordinate) is a barrier of the enclosure. */
        public boolean blocked(int plotX, int plotY, int plotZ) {
            return walls.isBarrier(plotX, plotY, plotZ);
        }

        /** Whether a world point lies inside the world bounding box inflated by {@code reach}. */
        public boolean near(double x, double y, double z, double reach) {
            // Bounds are inclusive; a reach of 0 matches inside().
            return x >= minX - reach && x <= maxX + reach
                && y >= minY - reach && y <= maxY + reach
                && z >= minZ - reach && z <= maxZ + reach;
        }

        /** Whether a world point lies inside the world bounding box itself. */
        public boolean inside(double x, double y, double z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        /** The world point of a plot-local point under this occluder's pose. */
        public double worldX(double x, double y, double z) {
            return plotToWorld[0] * x + plotToWorld[1] * y + plotToWorld[2] * z + plotToWorld[3];
        }

        public double worldY(double x, double y, double z) {
            return plotToWorld[4] * x + plotToWorld[5] * y + plotToWorld[6] * z + plotToWorld[7];
        }

        public double worldZ(double x, double y, double z) {
            return plotToWorld[8] * x + plotToWorld[9] * y + plotToWorld[10] * z + plotToWorld[11];
        }

        double[] worldToPlot() {
            return worldToPlot;
        }

        public double plotX(double x, double y, double z) {
            return worldToPlot[0] * x + worldToPlot[1] * y + worldToPlot[2] * z + worldToPlot[3];
        }

        public double plotY(double x, double y, double z) {
            return worldToPlot[4] * x + worldToPlot[5] * y + worldToPlot[6] * z + worldToPlot[7];
        }

        public double plotZ(double x, double y, double z) {
            return worldToPlot[8] * x + worldToPlot[9] * y + worldToPlot[10] * z + worldToPlot[11];
        }

        /**
         * Slab test in world space: whether the segment from a to b passes through the world
         * bounding box inflated by one block on every side.
         */
        boolean segmentTouches(double ax, double ay, double az, double bx, double by, double bz) {
            // lo and hi bound the segment parameter t, 0 at a and 1 at b; each axis narrows it to
            // where the segment lies within that axis's slab.
            double lo = 0.0;
            double hi = 1.0;
            double dx = bx - ax;
            // A near-zero direction counts as parallel: the segment is wholly inside the slab or
            // misses it.
            if (Math.abs(dx) < 1.0E-12) {
                if (ax < minX - 1 || ax > maxX + 1) {
                    return false;
                }
            } else {
                double t0 = (minX - 1 - ax) / dx;
                double t1 = (maxX + 1 - ax) / dx;
                lo = Math.max(lo, Math.min(t0, t1));
                hi = Math.min(hi, Math.max(t0, t1));
                if (lo > hi) {
                    return false;
                }
            }
            double dy = by - ay;
            if (Math.abs(dy) < 1.0E-12) {
                if (ay < minY - 1 || ay > maxY + 1) {
                    return false;
                }
            } else {
                double t0 = (minY - 1 - ay) / dy;
                double t1 = (maxY + 1 - ay) / dy;
                lo = Math.max(lo, Math.min(t0, t1));
                hi = Math.min(hi, Math.max(t0, t1));
                if (lo > hi) {
                    return false;
                }
            }
            double dz = bz - az;
            if (Math.abs(dz) < 1.0E-12) {
                return az >= minZ - 1 && az <= maxZ + 1;
            }
            double t0 = (minZ - 1 - az) / dz;
            double t1 = (maxZ + 1 - az) / dz;
            lo = Math.max(lo, Math.min(t0, t1));
            hi = Math.min(hi, Math.max(t0, t1));
            // Touching a face counts as a hit. From x = -5 to x = 5 against minX 0 and maxX 2
            // (slab -1 to 3), t runs from 0.4 to 0.8.
            return lo <= hi;
        }
    }

    private static final Occluder[] NONE = new Occluder[0];
    private static volatile Occluder[] current = NONE;
    private static volatile Map<UUID, Occluder> byOwner = Map.of();
    private static final AtomicInteger GENERATION = new AtomicInteger();

    /** The published occluders, or empty. */
    public static Occluder[] all() {
        // The published array itself, not a copy; callers must not write into it.
        return current;
    }

    /** The published occluder for one sub-level, or {@code null} when there is none. */
    public static Occluder of(UUID owner) {
        return byOwner.get(owner);
    }

    /** Bumped when the set of published occluders changes shape. */
    public static int generation() {
        return GENERATION.get();
    }

    /** Publishes the occluders in the given order. */
    public static void publish(List<Occluder> occluders) {
        Occluder[] previous = current;
        // An empty list shares NONE.
        Occluder[] next = occluders.isEmpty() ? NONE : occluders.toArray(new Occluder[0]);
        if (!sameShape(previous, next)) {
            GENERATION.incrementAndGet();
        }
        Map<UUID, Occluder> map = new HashMap<>();
        for (Occluder occluder : next) {
            // A duplicate owner keeps only its last occluder in the map, while the array holds
            // both.
            map.put(occluder.owner, occluder);
        }
        byOwner = map;
        current = next;
    }

    /** Clears everything. */
    public static void clear() {
        // Bumps only when something was published.
        if (current.length != 0) {
            GENERATION.incrementAndGet();
        }
        current = NONE;
        byOwner = Map.of();
    }

    private static boolean sameShape(Occluder[] a, Occluder[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            // Compared index by index, so the same occluders in another order count as a change;
            // walls by identity, pose by value.
            if (!a[i].owner.equals(b[i].owner) || a[i].walls != b[i].walls
                || !Arrays.equals(a[i].worldToPlot, b[i].worldToPlot)) {
                return false;
            }
        }
        return true;
    }
}
