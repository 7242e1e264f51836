// Stand-in for Veil's ShaderManager: only the members this project calls. No shaders are compiled here.
package foundry.veil.api.client.render.shader;

import foundry.veil.api.client.render.shader.program.ShaderProgram;

import net.minecraft.resources.ResourceLocation;

public class ShaderManager {
    public ShaderProgram getShader(ResourceLocation id) {
        return null;
    }
}
