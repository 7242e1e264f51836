package xyz.telleza.contraptionlights.sable;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.client.Minecraft;

import org.joml.Vector3d;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.lamb.MovingLightBehavior;

/**
 * {@link MovingLightBehavior} for a moving {@link ClientSubLevel}.
 *
 * <p>Member light blocks are tracked in the sub-level's local (plot) frame and
 * {@linkplain #worldPosition(int, double[]) transformed} to world by the sub-level pose. Luminances
 * and hues come from the tracked snapshots. Validity is the sub-level's level still being the
 * client level; the per-source space comes from {@link SubLevelEnclosures#spaceOfSource}; and the
 * behavior is gated by the sub-level config switch.
 *
 * <p>{@link #blockX}/{@link #blockY}/{@link #blockZ} hold the local block coordinates, parallel to
 * the luminance and hue snapshots.
 */
public class SubLevelLightBehavior extends MovingLightBehavior {

    /**
     * A block luminance change in the sub-level's local frame: the {@code (x, y, z)} local
     * coordinate, its new luminance (0 or less removes it), and its hue.
     */
    public record LightChange(int x, int y, int z, int luminance, int hue) { }

    private final ClientSubLevel subLevel;

    /** Scratch vectors for the local→world block transform, reused to avoid churn. */
    private final Vector3d transformSrc = new Vector3d();
    private final Vector3d transformDst = new Vector3d();

    /**
     * Block arrays: {@link #updateBlocks} replaces them wholesale and {@link #applyChanges} rebuilds
     * them from a change batch. The luminance/hue snapshots run parallel to the block arrays.
     */
    private int[] blockX;
    private int[] blockY;
    private int[] blockZ;
    private int[] luminanceSnapshot;
    private int[] hueSnapshot;

    /** The host's plot→world {@link Pose3dc}, refreshed each {@link #beginCompute}. */
    private Pose3dc pose;

    /**
     * blocks holds x, y, z, luminance and hue at indices 0 to 4, all of equal length.
     */
    SubLevelLightBehavior(ClientSubLevel subLevel, int[][] blocks) {
        // The base class receives the same luminance and hue arrays that the snapshots hold.
        super(blocks[3], blocks[4]);
        this.subLevel = subLevel;
        this.blockX = blocks[0];
        this.blockY = blocks[1];
        this.blockZ = blocks[2];
        this.luminanceSnapshot = blocks[3];
        this.hueSnapshot = blocks[4];
        // Called last, after every field is assigned.
        init();
    }

    /**
     * Build a behavior from a change batch, keeping only the lit changes. {@code null} when none of
     * them are lit.
     */
    static SubLevelLightBehavior fromChanges(ClientSubLevel subLevel, Iterable<LightChange> changes) {
        IntArrayList x = new IntArrayList();
        IntArrayList y = new IntArrayList();
        IntArrayList z = new IntArrayList();
        IntArrayList lum = new IntArrayList();
        IntArrayList hue = new IntArrayList();
        for (LightChange c : changes) {
            // Unlit changes are dropped here, so removals in the batch have no effect on a new
            // behavior.
            if (c.luminance() <= 0) continue;
            x.add(c.x());
            y.add(c.y());
            z.add(c.z());
            lum.add(c.luminance());
            hue.add(c.hue());
        }
        // null instead of an empty behavior, so callers can skip creating one.
        if (x.isEmpty()) return null;
        return new SubLevelLightBehavior(subLevel, new int[][] {
            x.toIntArray(), y.toIntArray(), z.toIntArray(), lum.toIntArray(), hue.toIntArray()
        });
    }

    /** Swap in freshly scanned member blocks with their luminances and hues. */
    void updateBlocks(int[][] blocks) {
        // The arrays are taken as given, without copying, and must all have the same length.
        this.blockX = blocks[0];
        this.blockY = blocks[1];
        this.blockZ = blocks[2];
        this.luminanceSnapshot = blocks[3];
        this.hueSnapshot = blocks[4];
    }

    /** Number of tracked lit blocks. */
    int trackedCount() {
        return blockX.length;
    }

    /**
     * Patch the block arrays with a change batch: a lit change updates its entry (or adds it), a
     * non-positive luminance drops it.
     */
    void applyChanges(Iterable<LightChange> changes) {
        // Works on copies and swaps in new arrays at the end, so arrays previously handed out by
        // computeLuminances and computeHues are never mutated.
        IntArrayList x = new IntArrayList(blockX);
        IntArrayList y = new IntArrayList(blockY);
        IntArrayList z = new IntArrayList(blockZ);
        IntArrayList lum = new IntArrayList(luminanceSnapshot);
        IntArrayList hue = new IntArrayList(hueSnapshot);
        for (LightChange c : changes) {
            // Linear search over all tracked blocks for each change. It also finds entries added
            // earlier in the same batch, so a later change to the same position wins.
            int i = indexOf(x, y, z, c.x(), c.y(), c.z());
            if (c.luminance() > 0) {
                if (i >= 0) {
                    lum.set(i, c.luminance());
                    hue.set(i, c.hue());
                } else {
                    x.add(c.x());
                    y.add(c.y());
                    z.add(c.z());
                    lum.add(c.luminance());
                    hue.add(c.hue());
                }
            } else if (i >= 0) {
                // removeInt shifts later entries, and all five lists are shifted together, so the
                // lists stay parallel. Removing an untracked position does nothing.
                x.removeInt(i);
                y.removeInt(i);
                z.removeInt(i);
                lum.removeInt(i);
                hue.removeInt(i);
            }
        }
        this.blockX = x.toIntArray();
        this.blockY = y.toIntArray();
        this.blockZ = z.toIntArray();
        this.luminanceSnapshot = lum.toIntArray();
        this.hueSnapshot = hue.toIntArray();
    }

    private static int indexOf(IntArrayList x, IntArrayList y, IntArrayList z, int lx, int ly, int lz) {
        int n = x.size();
        for (int i = 0; i < n; i++) {
            if (x.getInt(i) == lx && y.getInt(i) == ly && z.getInt(i) == lz) return i;
        }
        return -1;
    }

    @Override
    protected void beginCompute() {
        // One pose per compute, so every source in a pass is transformed by the same pose.
        this.pose = this.subLevel.logicalPose();
    }

    @Override
    protected int sourceCount() {
        return this.blockX.length;
    }

    @Override
    protected void worldPosition(int i, double[] out) {
        // Falls back to a live pose when worldPosition runs before any beginCompute.
        Pose3dc p = this.pose != null ? this.pose : this.subLevel.logicalPose();
        // +0.5 puts the light at the block centre. For example, local (2, 0, -1) maps from (2.5,
        // 0.5, -0.5).
        p.transformPosition(this.transformSrc.set(this.blockX[i] + 0.5, this.blockY[i] + 0.5, this.blockZ[i] + 0.5), this.transformDst);
        out[0] = this.transformDst.x;
        out[1] = this.transformDst.y;
        out[2] = this.transformDst.z;
    }

    /** The tracked luminance snapshot. */
    @Override
    protected int[] computeLuminances() {
        return this.luminanceSnapshot;
    }

    @Override
    protected int[] computeHues() {
        return this.hueSnapshot;
    }

    /** Host sub-level still belongs to the client level. */
    @Override
    protected boolean isSourceValid() {
        // Reference comparison: after the client switches level, every source from this sub-level
        // is invalid.
        return this.subLevel.getLevel() == Minecraft.getInstance().level;
    }

    /** Keyed by the sub-level's unique id. */
    @Override
    protected Object owner() {
        return this.subLevel.getUniqueId();
    }

    /** Space of each source, resolved from its host sub-level's published enclosure. */
    @Override
    protected long sourceSpace(int i, double wx, double wy, double wz) {
        // Resolved from local block coords. The world position passed in is not used.
        return SubLevelEnclosures.spaceOfSource(this.subLevel.getUniqueId(), this.blockX[i], this.blockY[i], this.blockZ[i]);
    }

    /** User config gate for sub-level lights, read live. */
    @Override
    protected boolean isConfigEnabled() {
        return ContraptionLightsConfigs.client().isLambSubLevel();
    }
}
