package xyz.telleza.contraptionlights.lamb;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;
import dev.lambdaurora.lambdynlights.api.behavior.LineLightBehavior;

import java.util.UUID;

import net.minecraft.util.Mth;

import org.joml.Vector3d;

/**
 * The dynamic light of one structure beam, built on LambDynamicLights' {@link LineLightBehavior}
 * and identified by its owner's UUID.
 */
public class StructureBeamLightBehavior extends LineLightBehavior {
    /** Margin added around the line's box: the 7.75-block light reach, rounded up. */
    private static final int BOX_REACH = (int) Math.ceil(7.75);
    /** Set once the beam is gone; reported to LambDynamicLights through {@link #isRemoved()}. */
    private volatile boolean removed;

    private final UUID owner;

    public StructureBeamLightBehavior(UUID owner, Vector3d start, Vector3d end, int luminance) {
        super(start, end, luminance);
        this.owner = owner;
    }

    /** The beam's identity. */
    public UUID owner() {
        return owner;
    }

    /** Move the beam's endpoints and change its luminance in place. */
    public void update(
            double startX, double startY, double startZ,
            double endX, double endY, double endZ, int luminance) {
        this.setStartPoint(startX, startY, startZ);
        this.setEndPoint(endX, endY, endZ);
        this.setLuminance(luminance);
    }

    @Override
    public DynamicLightBehavior.BoundingBox getBoundingBox() {
        var s = this.getStartPoint();
        var e = this.getEndPoint();
        int minX = Mth.floor(Math.min(s.x, e.x)) - BOX_REACH;
        int minY = Mth.floor(Math.min(s.y, e.y)) - BOX_REACH;
        int minZ = Mth.floor(Math.min(s.z, e.z)) - BOX_REACH;
        int maxX = Mth.ceil(Math.max(s.x, e.x)) + BOX_REACH;
        int maxY = Mth.ceil(Math.max(s.y, e.y)) + BOX_REACH;
        int maxZ = Mth.ceil(Math.max(s.z, e.z)) + BOX_REACH;
        return new DynamicLightBehavior.BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public void markRemoved() {
        this.removed = true;
    }

    @Override
    public boolean isRemoved() {
        return this.removed;
    }
}
