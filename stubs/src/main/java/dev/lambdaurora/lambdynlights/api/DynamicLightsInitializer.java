// Stand-in for LambDynamicLights' DynamicLightsInitializer: only the members this project calls.
package dev.lambdaurora.lambdynlights.api;

import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;

public interface DynamicLightsInitializer {
    void onInitializeDynamicLights(DynamicLightsContext context);

    void onInitializeDynamicLights(ItemLightSourceManager itemLightSourceManager);
}
