/*
 * Turns a contraption's light-emitting blocks into a LambDynLights moving light behavior. build
 * scans the contraption's blocks once and keeps the local position, luminance and hue of each
 * block whose emission is above zero. It returns null when there are no such blocks or the
 * contraption is not yet present. Source positions are recomputed from the entity on demand, so
 * the block list stays fixed while the light follows the entity. A projected instance also maps
 * those positions through a host transform captured in beginCompute. The registry can suppress a
 * plain instance so it adds no light while collectPlotLights exports its sources.
 */
package xyz.telleza.contraptionlights.lamb;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import xyz.telleza.contraptionlights.compat.SableCompat;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.light.WrappedBlockLight;
import xyz.telleza.contraptionlights.light.color.LightSourceColor;
import xyz.telleza.contraptionlights.sable.SubLevelProjection;

/** LambDynLights behavior for a moving contraption's light sources, tracked client-side. */
public class ContraptionLightBehavior extends MovingLightBehavior {
    private final AbstractContraptionEntity entity;
    private final List<BlockPos> localPositions;
    private final boolean projected;
    /**
     * Volatile, so a value written by beginCompute is visible to any thread that calls
     * hostSubLevelId. It is null when Sable is not loaded or no host transform was captured.
     */
    private volatile UUID hostSubLevelId;
    /**
     * Twelve doubles filled by captureHostTransform: translation first, then the x, y and z basis
     * columns. They are read only while canProject is true.
     */
    private final double[] hostTransform = new double[12];
    private boolean canProject;
    /**
     * Volatile for the same visibility reason; the registry sets it, and contributesLight and
     * lightAtPos read it.
     */
    private volatile boolean suppressed;

    private ContraptionLightBehavior(AbstractContraptionEntity entity, List<BlockPos> localPositions, int[] luminances, int[] hues, boolean projected) {
        super(luminances, hues);
        this.entity = entity;
        this.localPositions = localPositions;
        this.projected = projected;
        init();
    }

    public static ContraptionLightBehavior create(AbstractContraptionEntity entity) {
        return build(entity, false);
    }

    public static ContraptionLightBehavior createProjected(AbstractContraptionEntity entity) {
        return build(entity, true);
    }

    private static ContraptionLightBehavior build(AbstractContraptionEntity entity, boolean projected) {
        Contraption contraption = entity.getContraption();
        if (contraption == null) {
            return null;
        }

        List<BlockPos> localPositions = new ArrayList<>();
        List<Integer> luminances = new ArrayList<>();
        List<Integer> hues = new ArrayList<>();
        contraption.getBlocks().forEach((pos, blockInfo) -> {
            // Emission and hue are both read from this light state, built from the block state and
            // its NBT, rather than from the raw block state.
            BlockState lightState = WrappedBlockLight.lightState(blockInfo.state(), blockInfo.nbt());
            int luminance = WrappedBlockLight.emission(lightState);
            // Blocks with zero emission are skipped, so source indices count only emitting blocks,
            // not every contraption block.
            if (luminance > 0) {
                localPositions.add(blockInfo.pos());
                luminances.add(luminance);
                hues.add(LightSourceColor.sourceHue(lightState, blockInfo.nbt()));
            }
        });

        if (localPositions.isEmpty()) {
            return null;
        }

        // The three lists grow together, so index i names the same block in localPositions and in
        // both arrays.
        int[] luminanceArray = new int[luminances.size()];
        int[] hueArray = new int[hues.size()];
        for (int i = 0; i < luminanceArray.length; i++) {
            luminanceArray[i] = luminances.get(i);
            hueArray[i] = hues.get(i);
        }
        return new ContraptionLightBehavior(entity, localPositions, luminanceArray, hueArray, projected);
    }

    @Override
    protected void beginCompute() {
        if (!this.projected) return;
        // A null host turns projection off for this pass, so worldPosition falls back to plain
        // world coordinates. This happens when Sable is not loaded or no transform could be
        // captured.
        UUID host = SableCompat.isLoaded() ? SubLevelProjection.captureHostTransform(this.entity, this.hostTransform) : null;
        this.canProject = host != null;
        this.hostSubLevelId = host;
    }

    @Override
    protected Object hostSubLevelId() {
        return this.hostSubLevelId;
    }

    @Override
    protected int sourceCount() {
        return this.localPositions.size();
    }

    @Override
    protected void worldPosition(int index, double[] out) {
        // Local positions are block corners; atCenterOf adds 0.5 on each axis before the entity
        // maps them at partial tick 1.0.
        Vec3 p = this.entity.toGlobalVector(Vec3.atCenterOf(this.localPositions.get(index)), 1.0f);
        if (this.projected && this.canProject) {
            // Host transform: translation in t[0..2], then the basis columns for x, y and z.
            double[] t = this.hostTransform;
            // Example: a translation of (5, 0, 0) with identity basis columns maps p = (1, 2, 3)
            // to (6, 2, 3).
            out[0] = t[0] + p.x * t[3] + p.y * t[6] + p.z * t[9];
            out[1] = t[1] + p.x * t[4] + p.y * t[7] + p.z * t[10];
            out[2] = t[2] + p.x * t[5] + p.y * t[8] + p.z * t[11];
            return;
        }
        out[0] = p.x; out[1] = p.y; out[2] = p.z;
    }

    void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    @Override
    protected boolean contributesLight() {
        return !this.suppressed;
    }

    @Override
    public double lightAtPos(BlockPos pos, double falloffRatio) {
        // A suppressed behavior reports zero here as well as through contributesLight, so neither
        // path adds its light.
        if (this.suppressed) return 0.0;
        return super.lightAtPos(pos, falloffRatio);
    }

    /** Adds every source to the snapshot and returns an FNV-style hash of their quantized positions. */
    long collectPlotLights(SubLevelHostLightSnapshot.Builder out) {
        int[] lum = computeLuminances();
        int[] hue = computeHues();
        // n is capped by the luminance array length in case it has fewer entries; a missing or
        // short hue array gives hue 0.
        int n = Math.min(this.localPositions.size(), lum.length);
        long h = 1469598103934665603L;
        for (int i = 0; i < n; i++) {
            Vec3 p = this.entity.toGlobalVector(Vec3.atCenterOf(this.localPositions.get(i)), 1.0f);
            out.add(p.x, p.y, p.z, lum[i], hue != null && i < hue.length ? hue[i] : 0);
            // Coordinates are rounded to quarter blocks, so x = 10.6 hashes as round(42.4) = 42.
            // The y and z values are scaled by 3 and 7 so equal values on different axes mix
            // differently. Long.reverse moves the small rounded values into the high bits before
            // each multiply.
            h = (h ^ Long.reverse(Math.round(p.x * 4.0))) * 1099511628211L;
            h = (h ^ Long.reverse(Math.round(p.y * 4.0) * 3L)) * 1099511628211L;
            h = (h ^ Long.reverse(Math.round(p.z * 4.0) * 7L)) * 1099511628211L;
        }
        return h;
    }

    @Override
    protected boolean isSourceValid() {
        // A source stays valid only while the entity is alive and belongs to the level the client
        // is currently showing.
        return this.entity.isAlive() && this.entity.level() == Minecraft.getInstance().level;
    }

    @Override
    protected boolean isConfigEnabled() {
        return ContraptionLightsConfigs.client().isLambContraption();
    }
}
