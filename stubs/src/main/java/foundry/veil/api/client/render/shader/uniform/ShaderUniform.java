// Stand-in for Veil's shader uniform access: only the members this project calls.
package foundry.veil.api.client.render.shader.uniform;

import org.joml.Matrix4fc;

public interface ShaderUniform {
    void setInt(int value);

    void setMatrix(Matrix4fc value);

    void setVectorI(int x, int y, int z, int w);
}
