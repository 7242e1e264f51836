// Stand-in for Sable's Pose3dc: a read-only pose (position, orientation, rotation point, scale) mapping local to world.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    default Vector3d transformPosition(Vector3dc local, Vector3d dest) {
        dest.set(local).sub(rotationPoint()).mul(scale());
        orientation().transform(dest);
        return dest.add(position());
    }

    default Vec3 transformPosition(Vec3 local) {
        Vector3d world = transformPosition(new Vector3d(local.x, local.y, local.z), new Vector3d());
        return new Vec3(world.x, world.y, world.z);
    }

    default Vector3d transformPositionInverse(Vector3dc world, Vector3d dest) {
        dest.set(world).sub(position());
        orientation().transformInverse(dest);
        return dest.div(scale()).add(rotationPoint());
    }
}
