package xyz.telleza.contraptionlights.light.occlusion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

import xyz.telleza.contraptionlights.compat.LambCompat;
import xyz.telleza.contraptionlights.lamb.LdlEntityLightSources;
import xyz.telleza.contraptionlights.lamb.MovingLightBehavior;

/**
 * Darkens a vertex's block light where moving light is occluded. The moving light is sampled at a point just in
 * front of the face, once unoccluded and once occluded; when the occluded reading is lower, the block light is
 * lowered towards it, but never below the static block light around the vertex.
 */
public final class CornerLight {

    /** Distance from the block centre within which an occluder makes this correction apply. */
    private static final double NEAR = 2.0;

    /** Scale of the vertex's offset from the face centre along the axes lying in the face. */
    private static final double SPREAD = 0.2;

    /** How far the sample point is pushed out of the face, in cells. */
    private static final double OUT = 0.45;

    /** Tolerance below the unoccluded level within which the occluded reading counts as unblocked. */
    private static final double SLACK = 0.05;

    /**
     * One array per thread, reused across calls: index 0 receives the unoccluded moving light,
     * index 1 the occluded.
     */
    private static final ThreadLocal<double[]> SAMPLE = ThreadLocal.withInitial(() -> new double[2]);
    private static final ThreadLocal<BlockPos.MutableBlockPos> CELL = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    private CornerLight() {
    }

    /** Whether any occluder is near the block centre. */
    public static boolean applies(BlockPos pos) {
        // Without a position or with LambCompat not loaded there is nothing to correct.
        if (pos == null || !LambCompat.isLoaded()) {
            return false;
        }
        SubLevelOccluders.Occluder[] all = SubLevelOccluders.all();
        if (all.length == 0) {
            return false;
        }
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        for (SubLevelOccluders.Occluder occluder : all) {
            if (occluder.near(x, y, z, NEAR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the packed lightmap with its block-light part lowered where the moving light is occluded at
     * this vertex, or the lightmap unchanged.
     */
    public static int correct(int lightmap, BlockAndTintGetter level, BlockPos pos, Direction face,
                              float vx, float vy, float vz) {
        if (level == null || face == null) {
            return lightmap;
        }

        // Sample point just in front of the face, pulled toward the face centre along the other axes.
        double px = pos.getX() + axis(vx, face.getStepX());
        double py = pos.getY() + axis(vy, face.getStepY());
        double pz = pos.getZ() + axis(vz, face.getStepZ());

        double[] sample = SAMPLE.get();
        // Cleared first so nothing from this thread's previous call carries into the reading.
        sample[0] = 0.0;
        sample[1] = 0.0;
        LdlEntityLightSources.samplePoint(px, py, pz, sample);
        MovingLightBehavior.samplePoint(px, py, pz, sample);
        // Both readings are capped at level 15; only the occluded one is also floored at zero.
        double open = Math.min(sample[0], 15.0);
        double seen = Math.max(0.0, Math.min(sample[1], 15.0));

        // The occluded reading matches the unoccluded one, so nothing blocks the moving light here.
        if (seen >= open - SLACK) {
            // With both readings zero the vertex is also left untouched here.
            return lightmap;
        }

        // Block light sits in the low byte as level times 16, so readings are scaled by 16 to
        // compare: 7.5 becomes 120.
        int current = lightmap & 0xFF;
        int still = staticBlock(level, pos, px, py, pz) << 4;
        // The static block light is a floor: a static level of 9 (144) keeps the vertex at 144 or
        // above.
        int target = Math.max(still, (int) (seen * 16.0));
        // This only ever darkens; a target at or above the current value leaves the lightmap as it
        // is.
        if (target >= current) {
            return lightmap;
        }
        // Only the low byte changes; the upper three bytes are kept.
        int result = (lightmap & 0xFFFFFF00) | target;
        // Down at the static level: mask off the upper bits of both halves.
        return target <= still ? result & 0x80FF80FF : result;
    }

    /** The vertex coordinate pushed out of the face along its normal, or pulled toward the face centre otherwise. */
    private static double axis(float vertex, int step) {
        // Vertex coordinates outside 0 to 1 are clamped onto the block.
        double v = Mth.clamp(vertex, 0.0F, 1.0F);
        if (step != 0) {
            // Example: v = 0 on a face stepping -1 gives -0.45, which floors into the neighbouring
            // cell.
            return v + OUT * step;
        }
        // Example: v = 0 gives 0.4 and v = 1 gives 0.6, so the point stays within 0.1 of the face
        // centre.
        return 0.5 + (v - 0.5) * SPREAD;
    }

    /** Static block light in the cell of the sample point and at the block itself, whichever is brighter; 15 on failure. */
    private static int staticBlock(BlockAndTintGetter level, BlockPos pos, double px, double py, double pz) {
        try {
            BlockPos.MutableBlockPos cell = CELL.get();
            // The sample point lies 0.45 outside the block, so flooring it picks the cell in front
            // of the face.
            int front = level.getBrightness(LightLayer.BLOCK, cell.set(Mth.floor(px), Mth.floor(py), Mth.floor(pz)));
            int own = level.getBrightness(LightLayer.BLOCK, pos);
            return Math.max(front, own);
        } catch (RuntimeException ignored) {
            // Level 15 raises the floor to 240, so after a failed read the vertex is lowered only
            // if its block light is above that.
            return 15;
        }
    }
}
