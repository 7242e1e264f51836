// Stand-in for Veil's ShaderProgram: only the members this project calls.
package foundry.veil.api.client.render.shader.program;

import foundry.veil.api.client.render.shader.uniform.ShaderUniform;

public interface ShaderProgram {
    void setTexture(String name, int target, int textureId);

    ShaderUniform getUniformSafe(String name);
}
