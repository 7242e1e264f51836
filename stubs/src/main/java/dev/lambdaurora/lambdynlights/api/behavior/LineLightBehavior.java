// Stand-in for LambDynamicLights' LineLightBehavior: only the members this project calls.
package dev.lambdaurora.lambdynlights.api.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.joml.Vector3d;

public class LineLightBehavior implements DynamicLightBehavior {
    private final Vector3d startPoint = new Vector3d();
    private final Vector3d endPoint = new Vector3d();
    private int luminance;
    private boolean changed = true;

    public LineLightBehavior() {
    }

    public LineLightBehavior(Vector3d start, Vector3d end, int luminance) {
        this.startPoint.set(start);
        this.endPoint.set(end);
        this.luminance = luminance;
    }

    public Vector3d getStartPoint() {
        return this.startPoint;
    }

    public Vector3d getEndPoint() {
        return this.endPoint;
    }

    public int getLuminance() {
        return this.luminance;
    }

    public void setStartPoint(double x, double y, double z) {
        if (this.startPoint.x != x || this.startPoint.y != y || this.startPoint.z != z) {
            this.startPoint.set(x, y, z);
            this.changed = true;
        }
    }

    public void setEndPoint(double x, double y, double z) {
        if (this.endPoint.x != x || this.endPoint.y != y || this.endPoint.z != z) {
            this.endPoint.set(x, y, z);
            this.changed = true;
        }
    }

    public void setLuminance(int luminance) {
        if (this.luminance != luminance) {
            this.luminance = luminance;
            this.changed = true;
        }
    }

    @Override
    public double lightAtPos(BlockPos pos, double falloffRatio) {
        double px = pos.getX() + 0.5 - this.startPoint.x;
        double py = pos.getY() + 0.5 - this.startPoint.y;
        double pz = pos.getZ() + 0.5 - this.startPoint.z;
        double dx = this.endPoint.x - this.startPoint.x;
        double dy = this.endPoint.y - this.startPoint.y;
        double dz = this.endPoint.z - this.startPoint.z;
        double lengthSq = dx * dx + dy * dy + dz * dz;
        double t = lengthSq == 0.0 ? 0.0 : Mth.clamp((px * dx + py * dy + pz * dz) / lengthSq, 0.0, 1.0);
        double ox = px - dx * t;
        double oy = py - dy * t;
        double oz = pz - dz * t;
        double distance = Math.sqrt(ox * ox + oy * oy + oz * oz);
        return Math.max(0.0, this.luminance - distance * falloffRatio);
    }

    @Override
    public BoundingBox getBoundingBox() {
        int reach = Math.max(this.luminance, 0);
        return new BoundingBox(
                Mth.floor(Math.min(this.startPoint.x, this.endPoint.x)) - reach,
                Mth.floor(Math.min(this.startPoint.y, this.endPoint.y)) - reach,
                Mth.floor(Math.min(this.startPoint.z, this.endPoint.z)) - reach,
                Mth.ceil(Math.max(this.startPoint.x, this.endPoint.x)) + reach,
                Mth.ceil(Math.max(this.startPoint.y, this.endPoint.y)) + reach,
                Mth.ceil(Math.max(this.startPoint.z, this.endPoint.z)) + reach);
    }

    @Override
    public boolean hasChanged() {
        boolean result = this.changed;
        this.changed = false;
        return result;
    }
}
