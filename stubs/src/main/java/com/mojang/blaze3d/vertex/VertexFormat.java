// Stand-in for Minecraft's VertexFormat: only its type and the primitive mode this project names.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        TRIANGLE_STRIP
    }
}
