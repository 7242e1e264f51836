package xyz.telleza.contraptionlights.sable;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

import org.joml.Vector3d;

/** Captures a sub-level's pose so a light can be transformed from local to world. */
public final class SubLevelProjection {

    private SubLevelProjection() {}

    /**
     * If {@code entity} is on a sub-level, write its plot->world transform into {@code out[0..11]}
     * as translation + the three axis columns
     * {@code (X.x,X.y,X.z, Y.x,Y.y,Y.z, Z.x,Z.y,Z.z)} and return the host's UUID; {@code null}
     * otherwise. The columns are recovered from the images of +X/+Y/+Z minus the image of the origin.
     */
    public static UUID captureHostTransform(Entity entity, double[] out) {
        try {
            SubLevel host = Sable.HELPER.getContaining(entity);
            // Fall back to the tracking or vehicle sub-level.
            if (host == null) host = Sable.HELPER.getTrackingOrVehicleSubLevel(entity);
            if (host == null) return null;

            Pose3dc pose = host.logicalPose();
            // One source/target pair reused for all four transforms (origin + 3 axes).
            Vector3d src = new Vector3d();
            Vector3d dst = new Vector3d();
            // src and dst are overwritten by each transform, so the origin image is saved in bx,
            // by and bz first.
            pose.transformPosition(src.set(0, 0, 0), dst);
            double bx = dst.x, by = dst.y, bz = dst.z;
            pose.transformPosition(src.set(1, 0, 0), dst);
            // For a pure translation by (10, 64, -3), out becomes 10, 64, -3, 1, 0, 0, 0, 1, 0, 0,
            // 0, 1.
            out[3] = dst.x - bx; out[4] = dst.y - by; out[5] = dst.z - bz;
            pose.transformPosition(src.set(0, 1, 0), dst);
            out[6] = dst.x - bx; out[7] = dst.y - by; out[8] = dst.z - bz;
            pose.transformPosition(src.set(0, 0, 1), dst);
            out[9] = dst.x - bx; out[10] = dst.y - by; out[11] = dst.z - bz;
            // The translation is written last, from the saved origin image, because dst now holds
            // the +Z image.
            out[0] = bx; out[1] = by; out[2] = bz;
            return host.getUniqueId();
        } catch (Throwable t) {
            return null; // Sable classes absent / API drift -> not a sub-level (world-space fallback)
        }
    }
}
