// Stand-in for Minecraft's MeshData: the mode and format of a built mesh.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat.Mode mode, VertexFormat format) {
}
