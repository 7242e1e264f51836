// Stand-in for Veil's LightRenderHandle: only the members this project calls.
package foundry.veil.api.client.render.light.renderer;

import foundry.veil.api.client.render.light.data.LightData;

public interface LightRenderHandle<T extends LightData> {
    T getLightData();

    void markDirty();

    boolean isValid();

    void free();
}
