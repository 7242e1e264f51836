// Stand-in for LambDynamicLights' ItemLightSourceManager: only the members this project calls.
package dev.lambdaurora.lambdynlights.api.item;

public interface ItemLightSourceManager {
}
