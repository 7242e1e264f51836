// Stand-in for Minecraft's DefaultVertexFormat: only the formats this project names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat();

    private DefaultVertexFormat() {
    }
}
