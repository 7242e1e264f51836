// Stand-in for Minecraft's ShaderInstance: a named shader holding its uniforms and vertex program.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.shaders.Shader;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements Shader {
    private final List<Uniform> uniforms = new ArrayList<>();
    private final String name;
    private final Program vertexProgram;

    /**
     * The provider and vertex format are ignored and no shader is read or compiled, whereas
     * Minecraft loads and links the shader from resources.
     */
    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation location, VertexFormat vertexFormat) throws IOException {
        this.name = location.getPath();
        this.vertexProgram = new Program(Program.Type.VERTEX, 0, location.getPath());
        updateLocations();
    }

    private void updateLocations() {
    }
}
