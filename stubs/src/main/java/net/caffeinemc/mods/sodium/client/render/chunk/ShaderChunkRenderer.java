// Stand-in for Sodium's ShaderChunkRenderer: only the members this project's mixin targets.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.caffeinemc.mods.sodium.client.gl.attribute.GlVertexAttributeBinding;
import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.minecraft.resources.ResourceLocation;

public class ShaderChunkRenderer {
    /** The chunk shader's vertex inputs, by the attribute slot that feeds each. */
    protected static final String[] INPUTS = {"a_Position", "a_Color", "a_Light"};

    // Protected, not private, so a test's subclass with a mixin merged in reaches it.
    protected final ChunkVertexType vertexType;

    public ShaderChunkRenderer(ChunkVertexType vertexType) {
        this.vertexType = vertexType;
    }

    /** The chunk program at {@code sodium:<path>}, each input it knows bound to its slot in the vertex format. */
    public GlProgram createShader(String path) {
        GlProgram.Builder builder = GlProgram.builder(ResourceLocation.fromNamespaceAndPath("sodium", path));
        for (GlVertexAttributeBinding binding : vertexType.getVertexFormat().getShaderBindings()) {
            if (binding.getIndex() < INPUTS.length) {
                builder.bindAttribute(INPUTS[binding.getIndex()], binding.getIndex());
            }
        }
        return builder.link();
    }
}
