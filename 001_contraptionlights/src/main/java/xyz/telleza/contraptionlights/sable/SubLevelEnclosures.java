package xyz.telleza.contraptionlights.sable;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4d;
import org.joml.Vector3d;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.light.LightSpace;
import xyz.telleza.contraptionlights.light.occlusion.SubLevelOccluders;

/**
 * Per-sub-level {@linkplain SubLevelEnclosure enclosures}, keyed by sub-level UUID. Populated on
 * enclosure rebuild, pruned on removal, and {@linkplain #publish(Iterable) published} into an
 * immutable snapshot of {@link LightSpace.Entry} values for the renderer. Cleared by {@link #clear}.
 *
 * <p>Entries are evicted as sub-levels unload ({@link #remove} / {@link #retainOnly}), so the maps
 * stay bounded by the number of loaded sub-levels.
 *
 * <p>The only value read across threads is the {@link #published} snapshot, which is therefore
 * {@code volatile} and replaced wholesale rather than mutated.
 */
public final class SubLevelEnclosures {

    /** Live view, updated on rebuild and removal. */
    private static final Map<UUID, SubLevelEnclosure.Result> results = new HashMap<>();
    /** Monotonic id per sub-level UUID, stable while tracked. */
    private static final Map<UUID, Integer> ids = new HashMap<>();
    /**
     * Frozen snapshot bound to the current set of sub-levels. Written by {@link #publish} —
     * hence {@code volatile} + replaced wholesale, never mutated in place.
     */
    private static volatile Map<UUID, LightSpace.Entry> published = Map.of();
    /**
     * Only incremented and only reset by clear, so a UUID that is removed and later rebuilt gets a
     * fresh id, never its old one.
     */
    private static int nextId;

    private SubLevelEnclosures() {}

    /** Rebuild the enclosure for one sub-level from its client plot. */
    public static void rebuild(UUID id, ClientSubLevel subLevel, LevelPlot plot) {
        // When the mode is off, just drop the stored result.
        if (!enabled()) {
            // The id mapping is kept here, so re-enabling the mode reuses the same id for this
            // sub-level.
            results.remove(id);
            return;
        }
        // The plot bounds are in the sub-level's local block coords, the same frame that
        // barriersChanged and spaceOfPlot use.
        BoundingBox3ic b = plot.getBoundingBox();
        SubLevelEnclosure.Result result = SubLevelEnclosure.build(
                subLevel.getLevel(), b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
        // A null build means no enclosure. Any existing id stays assigned.
        if (result == null) {
            results.remove(id);
        } else {
            results.put(id, result);
            // computeIfAbsent keeps the id stable across rebuilds. For example, the first
            // sub-level built gets 0 and the second gets 1, and rebuilding the first keeps 0.
            ids.computeIfAbsent(id, k -> nextId++);
        }
        // Runs after every enabled rebuild, including a rebuild that produced the same result.
        LightSpace.invalidate();
    }

    /**
     * Whether any changed block flips its {@linkplain SubLevelEnclosure#isBarrier barrier} state —
     * the only changes that can move the enclosure boundary. With no enclosure yet, any change may
     * create one, so this reports a change whenever the mode is enabled. Positions are in the
     * sub-level's local coords.
     */
    public static boolean barriersChanged(UUID id, ClientSubLevel subLevel, Set<Long> dirty) {
        SubLevelEnclosure.Result result = results.get(id);
        // With no stored result there is no barrier grid to compare, so any change counts while
        // the mode is enabled.
        if (result == null) return enabled();
        Level level = subLevel.getLevel();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (long packed : dirty) {
            // Keys are BlockPos-packed longs, the format SubLevelLightRefresh records.
            int x = BlockPos.getX(packed), y = BlockPos.getY(packed), z = BlockPos.getZ(packed);
            // Outside the grid there is no barrier value to compare against — treat as changed.
            if (!result.covers(x, y, z)) return true;
            // The mutable pos is reused for every position and is also passed to isBarrier, so it
            // must stay set to this cell until that call returns.
            BlockState now = level.getBlockState(pos.set(x, y, z));
            if (SubLevelEnclosure.isBarrier(now, level, pos) != result.isBarrier(x, y, z)) return true;
        }
        return false;
    }

    /** Drop one sub-level's enclosure when it unloads. */
    public static void remove(UUID id) {
        // Invalidate only when a result actually existed. The id is dropped either way.
        if (results.remove(id) != null) LightSpace.invalidate();
        ids.remove(id);
    }

    /**
     * Drop enclosures for every sub-level no longer loaded ({@link #clear} handles a full reset,
     * which also resets {@link #nextId}).
     */
    public static void retainOnly(Set<UUID> loaded) {
        // retainAll returns true only when something was removed, so an unchanged set causes no
        // invalidation.
        if (results.keySet().retainAll(loaded)) LightSpace.invalidate();
        ids.keySet().retainAll(loaded);
    }

    /** Clear the live maps and the published snapshot. */
    public static void clear() {
        results.clear();
        ids.clear();
        // Signatures are reset only here. After a clear, each host's next non-zero signature
        // reports a change.
        lastEnclosedSignature.clear();
        published = Map.of();

        // Ids restart from 0 only once every map is empty, so no tracked UUID still holds an id
        // that a new one could reuse.
        nextId = 0;
        LightSpace.clear();
        SubLevelOccluders.clear();
    }

    /**
     * Snapshot the live results for the given sub-levels and publish them to {@link LightSpace},
     * and their walls, pose and bounds to {@link SubLevelOccluders}.
     */
    public static void publish(Iterable<ClientSubLevel> visible) {
        if (results.isEmpty()) {
            // LightSpace.clear runs only on the transition to empty, so repeated calls with
            // nothing tracked do no work.
            if (!published.isEmpty()) { published = Map.of(); LightSpace.clear(); }
            SubLevelOccluders.clear();
            return;
        }
        List<LightSpace.Entry> entries = new ArrayList<>();
        List<SubLevelOccluders.Occluder> occluders = new ArrayList<>();
        Map<UUID, LightSpace.Entry> snapshot = new HashMap<>();
        Matrix4d m = new Matrix4d();
        Vector3d src = new Vector3d();
        Vector3d dst = new Vector3d();

        // Only visible sub-levels with a result and an invertible pose are published as
        // occluders; of those, only the ones with a grid and an id also get a LightSpace entry.
        // The rest are absent from the snapshot, and hasEnclosure reports false for them.
        for (ClientSubLevel subLevel : visible) {
            UUID id = subLevel.getUniqueId();
            SubLevelEnclosure.Result result = results.get(id);
            if (result == null) continue;
            Pose3dc pose = subLevel.logicalPose();
            if (pose == null) continue;
            double[] plotToWorld = new double[12];
            double[] worldToPlot = inverse(pose, m, src, dst, plotToWorld);
            if (worldToPlot == null) continue;
            occluders.add(new SubLevelOccluders.Occluder(id, result, worldToPlot, plotToWorld,
                    worldBounds(pose, result.originX(), result.originY(), result.originZ(),
                            result.sizeX(), result.sizeY(), result.sizeZ(), src, dst)));
            LightSpace.Grid grid = result.grid();
            if (grid == null) continue;
            Integer assigned = ids.get(id);
            if (assigned == null) continue;
            LightSpace.Entry entry = new LightSpace.Entry(assigned, grid, worldToPlot,
                    worldBounds(pose, grid.originX(), grid.originY(), grid.originZ(),
                            grid.sizeX(), grid.sizeY(), grid.sizeZ(), src, dst));
            entries.add(entry);
            snapshot.put(id, entry);
        }

        // Assigned only after the map is complete, so a reader on another thread sees either the
        // old map or the whole new one.
        published = snapshot;
        LightSpace.publish(entries);
        SubLevelOccluders.publish(occluders);
    }

    /**
     * The light space ({@code 0} = open) of another sub-level's published enclosure that holds this
     * sub-level's world-space centre; its own enclosure never counts. {@code scratch} receives the
     * centre.
     */
    public static long hostSpace(ClientSubLevel subLevel, Vector3d scratch) {
        Map<UUID, LightSpace.Entry> snapshot = published;
        if (snapshot.isEmpty()) return 0L;
        LevelPlot plot = subLevel.getPlot();
        Pose3dc pose = subLevel.logicalPose();
        BoundingBox3ic b = plot == null ? null : plot.getBoundingBox();
        if (b == null || pose == null) return 0L;
        // The centre of the plot box, whole cells included, carried into the world.
        pose.transformPosition(scratch.set((b.minX() + b.maxX() + 1) * 0.5,
                (b.minY() + b.maxY() + 1) * 0.5, (b.minZ() + b.maxZ() + 1) * 0.5), scratch);
        UUID self = subLevel.getUniqueId();
        for (SubLevelOccluders.Occluder host : SubLevelOccluders.all()) {
            if (host.owner().equals(self) || !host.inside(scratch.x, scratch.y, scratch.z)) continue;
            LightSpace.Entry entry = snapshot.get(host.owner());
            if (entry == null) continue;
            long space = LightSpace.of(entry.id(), entry.grid().regionAt(
                    Mth.floor(host.plotX(scratch.x, scratch.y, scratch.z)),
                    Mth.floor(host.plotY(scratch.x, scratch.y, scratch.z)),
                    Mth.floor(host.plotZ(scratch.x, scratch.y, scratch.z))));
            if (space != 0L) return space;
        }
        return 0L;
    }

    /**
     * Encode one plot cell as {@code (this sub-level's id, region)} at its {@link LightSpace Grid}
     * coords. {@code 0} when the sub-level has no published enclosure.
     */
    public static long spaceOfPlot(UUID subLevelId, int plotX, int plotY, int plotZ) {
        // The volatile field is read once, so the empty check and the lookup see the same
        // snapshot.
        Map<UUID, LightSpace.Entry> snapshot = published;
        if (snapshot.isEmpty()) return 0L;
        LightSpace.Entry entry = snapshot.get(subLevelId);
        if (entry == null) return 0L;
        return LightSpace.of(entry.id(), entry.grid().regionAt(plotX, plotY, plotZ));
    }

    /**
     * The space of a light <em>source</em> whose own cell may be sealed. Behaves like
     * {@link #spaceOfPlot} on an open cell; on a sealed cell it walks the six neighbours. One clear
     * region among them → that space; none, or several different ones → {@code 0}.
     */
    public static long spaceOfSource(UUID subLevelId, int plotX, int plotY, int plotZ) {
        Map<UUID, LightSpace.Entry> snapshot = published;
        if (snapshot.isEmpty()) return 0L;
        LightSpace.Entry entry = snapshot.get(subLevelId);
        if (entry == null) return 0L;
        LightSpace.Grid grid = entry.grid();
        int id = entry.id();

        // Region 0 is treated as a sealed cell. Any other value is a clear region.
        int own = grid.regionAt(plotX, plotY, plotZ);
        if (own != 0) return LightSpace.of(id, own);

        // Sealed cell: pick the one clear region among the six neighbours.
        int found = 0;
        // Directions 0 to 5 are -x, +x, -y, +y, -z and +z.
        for (int d = 0; d < 6; d++) {
            int nx = plotX, ny = plotY, nz = plotZ;
            switch (d) {
                case 0 -> nx--; case 1 -> nx++;
                case 2 -> ny--; case 3 -> ny++;
                case 4 -> nz--; default -> nz++;
            }
            int region = grid.regionAt(nx, ny, nz);
            if (region == 0) continue;
            // Neighbours in the same region count once. Regions {3, 0, 3} give region 3, while {3,
            // 5} give 0.
            if (found == 0) found = region;
            else if (found != region) return 0L; // borders two regions
        }
        return found == 0 ? 0L : LightSpace.of(id, found);
    }

    /** Whether {@code subLevelId}'s enclosure is in the published snapshot. */
    public static boolean hasEnclosure(UUID subLevelId) {
        return published.containsKey(subLevelId);
    }

    /** The published snapshot entry for a sub-level, or {@code null}. */
    public static LightSpace.Entry entryOf(UUID subLevelId) {
        return published.get(subLevelId);
    }

    // ---- enclosed-light tracking ----------------------------------------------------------------

    /** Last signature per sub-level, compared against the live one. */
    private static final Map<UUID, Long> lastEnclosedSignature = new HashMap<>();

    /**
     * Whether the signature differs from the one last seen for {@code host}. On the first look the
     * signature is recorded and a change is reported only if it is non-zero.
     */
    public static boolean enclosedLightChanged(UUID host, long signature) {
        // put records the new signature on every call and returns the old one.
        Long previous = lastEnclosedSignature.put(host, signature);
        // A first look with signature 0 reports no change.
        return previous == null ? signature != 0 : previous != signature;
    }

    // privates ------------------------------------------------------------------------------

    private static boolean enabled() {
        return ContraptionLightsConfigs.client().isSubLevelOcclusion();
    }

    /**
     * Build the plot→world matrix from the sub-level pose, write it into {@code forward} as twelve
     * row-major doubles, and return its inverse (world→plot) in the same layout. Returns
     * {@code null} if the matrix is degenerate.
     */
    private static double[] inverse(Pose3dc pose, Matrix4d m, Vector3d src, Vector3d dst, double[] forward) {
        // The images of the origin and of the three unit axes give the translation and the axis
        // columns of the plot→world affine transform.
        pose.transformPosition(src.set(0, 0, 0), dst);
        double ox = dst.x, oy = dst.y, oz = dst.z;
        pose.transformPosition(src.set(1, 0, 0), dst);
        double xx = dst.x - ox, xy = dst.y - oy, xz = dst.z - oz;
        pose.transformPosition(src.set(0, 1, 0), dst);
        double yx = dst.x - ox, yy = dst.y - oy, yz = dst.z - oz;
        pose.transformPosition(src.set(0, 0, 1), dst);
        double zx = dst.x - ox, zy = dst.y - oy, zz = dst.z - oz;
        // Row by row: worldX = [0]*px + [1]*py + [2]*pz + [3].
        forward[0] = xx; forward[1] = yx; forward[2] = zx; forward[3] = ox;
        forward[4] = xy; forward[5] = yy; forward[6] = zy; forward[7] = oy;
        forward[8] = xz; forward[9] = yz; forward[10] = zz; forward[11] = oz;

        // A near-zero determinant means a degenerate pose — bail rather than produce garbage.
        m.set(xx, xy, xz, 0,
              yx, yy, yz, 0,
              zx, zy, zz, 0,
              ox, oy, oz, 1);
        // A flat or collapsed pose has a 3x3 determinant near 0, and its inverse would not be
        // finite.
        if (Math.abs(m.determinant3x3()) < 1e-9) return null;
        m.invert();
        // JOML's mXY is column X, row Y, so this emits the inverse's first three rows, each ending
        // with its translation term: plotX = [0]*wx + [1]*wy + [2]*wz + [3].
        return new double[] {
            m.m00(), m.m10(), m.m20(), m.m30(),
            m.m01(), m.m11(), m.m21(), m.m31(),
            m.m02(), m.m12(), m.m22(), m.m32()
        };
    }

    /** World-space AABB spanning all eight corners of the plot box carried through the pose. */
    private static double[] worldBounds(Pose3dc pose, int ox0, int oy0, int oz0, int sizeX, int sizeY, int sizeZ,
                                        Vector3d src, Vector3d dst) {
        // Extremes start at the opposite limits, so the first corner sets both min and max.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        // origin + size is the far face of the last cell, so whole cells are covered. For example,
        // origin 0 and size 16 give the span 0..16.
        int ox1 = ox0 + sizeX, oy1 = oy0 + sizeY, oz1 = oz0 + sizeZ;
        // Bits 0, 1 and 2 of corner pick the low or high face on x, y and z. Corner 5 is (ox1,
        // oy0, oz1).
        for (int corner = 0; corner < 8; corner++) {
            double x = (corner & 1) == 0 ? ox0 : ox1;
            double y = (corner & 2) == 0 ? oy0 : oy1;
            double z = (corner & 4) == 0 ? oz0 : oz1;
            pose.transformPosition(src.set(x, y, z), dst);
            minX = Math.min(minX, dst.x);
            minY = Math.min(minY, dst.y);
            minZ = Math.min(minZ, dst.z);
            maxX = Math.max(maxX, dst.x);
            maxY = Math.max(maxY, dst.y);
            maxZ = Math.max(maxZ, dst.z);
        }
        return new double[] {minX, minY, minZ, maxX, maxY, maxZ};
    }
}
