// Stand-in for LambDynamicLights' DynamicLightBehavior: only the members this project calls.
package dev.lambdaurora.lambdynlights.api.behavior;

import net.minecraft.core.BlockPos;

public interface DynamicLightBehavior {
    /**
     * The light level this behaviour casts at the centre of {@code pos}, losing {@code falloffRatio}
     * levels per block of distance.
     */
    double lightAtPos(BlockPos pos, double falloffRatio);

    BoundingBox getBoundingBox();

    boolean hasChanged();

    default boolean isRemoved() {
        return false;
    }

    /** Start inclusive, end exclusive. */
    record BoundingBox(int startX, int startY, int startZ, int endX, int endY, int endZ) {
    }
}
