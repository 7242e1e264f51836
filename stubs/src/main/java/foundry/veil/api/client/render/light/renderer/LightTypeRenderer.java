// Stand-in for Veil's LightTypeRenderer: only the members this project calls.
package foundry.veil.api.client.render.light.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

import foundry.veil.api.client.render.CullFrustum;
import foundry.veil.api.client.render.light.data.LightData;

import java.util.List;

public interface LightTypeRenderer<T extends LightData> {
    /** Writes the light-volume cube into {@code builder}; mesh building for GL is not done here. */
    static void createInvertedCube(BufferBuilder builder) {
    }

    LightRenderHandle<T> addLight(T light);

    LightRenderHandle<T> steal(LightRenderHandle<T> handle);

    void prepareLights(LightRenderer lightRenderer, CullFrustum frustum);

    void renderLights(LightRenderer lightRenderer);

    List<? extends LightRenderHandle<T>> getLights();
}
