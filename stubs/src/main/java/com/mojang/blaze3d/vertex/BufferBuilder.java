// Stand-in for Minecraft's BufferBuilder: builds mesh data; vertex upload to GL is not done here.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    public MeshData buildOrThrow() {
        return new MeshData(mode, format);
    }
}
