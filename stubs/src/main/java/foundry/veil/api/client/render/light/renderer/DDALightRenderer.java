// Stand-in for Veil's DDALightRenderer: only the members this project calls.
package foundry.veil.api.client.render.light.renderer;

import foundry.veil.api.client.render.light.data.LightData;
import foundry.veil.api.client.render.shader.program.ShaderProgram;

import org.joml.Vector3fc;

public interface DDALightRenderer<T extends LightData> {
    /** Binds the voxel grid on {@code shader}; GL work is not done here. */
    static void uploadVoxelGridUniforms(ShaderProgram shader, int texture, Vector3fc origin) {
    }

    void uploadVoxelGridUniforms(int texture, Vector3fc origin);
}
