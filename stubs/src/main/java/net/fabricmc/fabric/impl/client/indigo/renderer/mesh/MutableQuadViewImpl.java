// Stand-in for Indigo's MutableQuadViewImpl: only the members this project calls.
package net.fabricmc.fabric.impl.client.indigo.renderer.mesh;

import net.minecraft.core.Direction;

public class MutableQuadViewImpl extends QuadViewImpl {
    /**
     * Only stores the coordinates; Indigo's also marks the quad's derived geometry stale.
     */
    public MutableQuadViewImpl pos(int vertex, float x, float y, float z) {
        this.positions[vertex * 3] = x;
        this.positions[vertex * 3 + 1] = y;
        this.positions[vertex * 3 + 2] = z;
        return this;
    }

    public MutableQuadViewImpl lightFace(Direction face) {
        this.lightFace = face;
        return this;
    }

    public MutableQuadViewImpl lightmap(int vertex, int lightmap) {
        this.lightmaps[vertex] = lightmap;
        return this;
    }
}
