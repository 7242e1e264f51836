// Stand-in for Indigo's AbstractBlockRenderContext: only the members this project's mixin targets.
package net.fabricmc.fabric.impl.client.indigo.renderer.render;

import net.fabricmc.fabric.impl.client.indigo.renderer.aocalc.AoCalculator;
import net.fabricmc.fabric.impl.client.indigo.renderer.mesh.MutableQuadViewImpl;

public abstract class AbstractBlockRenderContext {
    protected final BlockRenderInfo blockInfo = new BlockRenderInfo();
    protected final AoCalculator aoCalc = new AoCalculator(this.blockInfo);

    /** With AO, each vertex takes the brighter of its own lightmap and the computed one. */
    protected void shadeQuad(MutableQuadViewImpl quad, boolean ao, boolean emissive, boolean vanillaShade) {
        if (ao) {
            this.aoCalc.compute(quad, vanillaShade);
            for (int i = 0; i < 4; i++) {
                int own = quad.lightmap(i);
                int computed = emissive ? 0x00F000F0 : this.aoCalc.light[i];
                quad.lightmap(i, Math.max(own & 0xFFFF, computed & 0xFFFF) | (Math.max(own >>> 16, computed >>> 16) << 16));
            }
        }
    }
}
