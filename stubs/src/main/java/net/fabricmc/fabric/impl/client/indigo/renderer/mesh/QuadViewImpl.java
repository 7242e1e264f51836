// Stand-in for Indigo's QuadViewImpl: only the members this project calls.
package net.fabricmc.fabric.impl.client.indigo.renderer.mesh;

import net.minecraft.core.Direction;

public class QuadViewImpl {
    protected final float[] positions = new float[12];
    protected final int[] lightmaps = new int[4];
    protected Direction lightFace;

    public Direction lightFace() {
        return this.lightFace;
    }

    public float x(int vertex) {
        return this.positions[vertex * 3];
    }

    public float y(int vertex) {
        return this.positions[vertex * 3 + 1];
    }

    public float z(int vertex) {
        return this.positions[vertex * 3 + 2];
    }

    public int lightmap(int vertex) {
        return this.lightmaps[vertex];
    }
}
