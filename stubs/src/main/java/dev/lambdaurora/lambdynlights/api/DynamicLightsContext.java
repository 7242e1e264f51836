// Stand-in for LambDynamicLights' DynamicLightsContext: only the members this project calls.
package dev.lambdaurora.lambdynlights.api;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

public interface DynamicLightsContext {
    DynamicLightBehaviorManager dynamicLightBehaviorManager();
}
