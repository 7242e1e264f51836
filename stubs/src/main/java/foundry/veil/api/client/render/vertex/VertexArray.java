// Stand-in for Veil's VertexArray: only the members this project calls; GL work is not done here.
package foundry.veil.api.client.render.vertex;

import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.renderer.RenderType;

public class VertexArray {
    private final VertexArrayBuilder builder = new VertexArrayBuilder();

    public static VertexArray create() {
        return new VertexArray();
    }

    public static void unbind() {
    }

    public void upload(MeshData mesh, DrawUsage usage) {
    }

    public int getOrCreateBuffer(int index) {
        return 0;
    }

    public VertexArrayBuilder editFormat() {
        return this.builder;
    }

    public void bind() {
    }

    public void drawInstancedWithRenderType(RenderType renderType, int instances) {
    }

    public void free() {
    }

    public enum DrawUsage {
        STATIC
    }
}
