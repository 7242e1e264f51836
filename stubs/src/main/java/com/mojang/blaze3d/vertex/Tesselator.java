// Stand-in for Minecraft's Tesselator: starts buffer builders.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(mode, format);
    }
}
