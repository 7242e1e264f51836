// Stand-in for Veil's VeilRenderer: only the members this project calls.
package foundry.veil.api.client.render;

import foundry.veil.api.client.render.dynamicbuffer.DynamicBufferType;
import foundry.veil.api.client.render.light.renderer.LightRenderer;
import foundry.veil.api.client.render.shader.ShaderManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class VeilRenderer {
    private final LightRenderer lightRenderer = new LightRenderer();
    private final ShaderManager shaderManager = new ShaderManager();
    private final Map<ResourceLocation, Set<DynamicBufferType>> bufferRequests = new HashMap<>();

    public LightRenderer getLightRenderer() {
        return this.lightRenderer;
    }

    public ShaderManager getShaderManager() {
        return this.shaderManager;
    }

    public void enableBuffers(ResourceLocation name, DynamicBufferType... buffers) {
        this.bufferRequests.computeIfAbsent(name, k -> EnumSet.noneOf(DynamicBufferType.class)).addAll(List.of(buffers));
    }

    public void disableBuffers(ResourceLocation name, DynamicBufferType... buffers) {
        Set<DynamicBufferType> requested = this.bufferRequests.get(name);
        if (requested != null) {
            List.of(buffers).forEach(requested::remove);
            if (requested.isEmpty()) {
                this.bufferRequests.remove(name);
            }
        }
    }

    /** The buffers some caller currently asks for. */
    public Set<DynamicBufferType> getEnabledBuffers() {
        Set<DynamicBufferType> all = EnumSet.noneOf(DynamicBufferType.class);
        this.bufferRequests.values().forEach(all::addAll);
        return all;
    }
}
