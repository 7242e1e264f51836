// Stand-in for Veil's DDALightData: only the members this project calls.
package foundry.veil.api.client.render.light;

public interface DDALightData {
    boolean isOcclusionEnabled();
}
