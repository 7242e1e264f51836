// Stand-in for Minecraft's RenderSystem: the shared tesselator; GL calls are no-ops.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.Tesselator;

public final class RenderSystem {
    private static final Tesselator TESSELATOR = new Tesselator();

    private RenderSystem() {
    }

    public static Tesselator renderThreadTesselator() {
        return TESSELATOR;
    }

    public static void glBindBuffer(int target, int buffer) {
    }
}
