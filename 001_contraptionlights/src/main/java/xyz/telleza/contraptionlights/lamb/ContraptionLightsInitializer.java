/*
 * Hooks into LambDynLights initialization by handing its dynamic light behavior manager to
 * LambBehaviorBridge; the item light source overload registers nothing.
 */
package xyz.telleza.contraptionlights.lamb;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;

public class ContraptionLightsInitializer implements DynamicLightsInitializer {
    @Override
    public void onInitializeDynamicLights(DynamicLightsContext context) {
        LambBehaviorBridge.bind(context.dynamicLightBehaviorManager());
    }

    @Override
    public void onInitializeDynamicLights(ItemLightSourceManager itemLightSourceManager) {
    }
}
