// Stand-in for LambDynamicLights' EntityDynamicLightSource: only the members this project calls.
package dev.lambdaurora.lambdynlights.engine.source;

public interface EntityDynamicLightSource {
    double getDynamicLightX();

    double getDynamicLightY();

    double getDynamicLightZ();

    int getLuminance();
}
