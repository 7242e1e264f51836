// Stand-in for LambDynamicLights' DeferredDynamicLightSource: only the members this project calls.
package dev.lambdaurora.lambdynlights.engine.source;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;

public record DeferredDynamicLightSource(DynamicLightBehavior behavior) {
}
