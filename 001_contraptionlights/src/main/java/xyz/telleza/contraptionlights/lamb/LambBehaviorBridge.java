/*
 * Forwards behavior adds and removals to a LambDynamicLights behavior manager once bind supplies
 * one; until then, or for a null behavior, add and remove do nothing.
 */
package xyz.telleza.contraptionlights.lamb;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

public final class LambBehaviorBridge {

    private static DynamicLightBehaviorManager manager;

    private LambBehaviorBridge() {}

    /**
     * Passing null unbinds, making isAvailable false and later calls no-ops.
     */
    public static void bind(DynamicLightBehaviorManager behaviorManager) {
        manager = behaviorManager;
    }

    public static boolean isAvailable() {
        return manager != null;
    }

    // Register a sourceless behavior. Its lifecycle is caller-managed by pairing this with remove().
    public static void add(DynamicLightBehavior behavior) {
        if (manager != null && behavior != null) {
            manager.add(behavior);
        }
    }

    public static void remove(DynamicLightBehavior behavior) {
        if (manager != null && behavior != null) {
            manager.remove(behavior);
        }
    }
}
