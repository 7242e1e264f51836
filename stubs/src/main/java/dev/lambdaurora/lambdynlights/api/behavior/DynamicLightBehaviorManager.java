// Stand-in for LambDynamicLights' DynamicLightBehaviorManager: only the members this project calls.
package dev.lambdaurora.lambdynlights.api.behavior;

import net.minecraft.core.BlockPos;

public interface DynamicLightBehaviorManager {
    void add(DynamicLightBehavior behavior);

    boolean remove(DynamicLightBehavior behavior);

    /** The brightest light any added behaviour casts at {@code pos}. */
    double lightAtPos(BlockPos pos);
}
