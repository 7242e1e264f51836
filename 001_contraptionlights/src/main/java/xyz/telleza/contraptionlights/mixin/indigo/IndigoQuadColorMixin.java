/*
 * Runs after Indigo's shadeQuad finishes. It acts only on AO-lit, non-emissive quads while
 * ColorLightFeature is enabled. It takes the brightest block-light level among the AO calculator's
 * four corner values and asks ColorLightFeature for a hue for this face at that level. It then ORs
 * the encoded payload into the lightmap of each qualifying vertex. The corner values come from
 * aoCalc.light as the calculator left them for the current quad.
 */
package xyz.telleza.contraptionlights.mixin.indigo;

import net.fabricmc.fabric.impl.client.indigo.renderer.aocalc.AoCalculator;
import net.fabricmc.fabric.impl.client.indigo.renderer.mesh.MutableQuadViewImpl;
import net.fabricmc.fabric.impl.client.indigo.renderer.render.AbstractBlockRenderContext;
import net.fabricmc.fabric.impl.client.indigo.renderer.render.BlockRenderInfo;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightPayload;

/**
 * After Indigo shades an AO quad, adds the face's color light payload to the vertex lightmaps.
 */
@Mixin(value = AbstractBlockRenderContext.class, remap = false)
public abstract class IndigoQuadColorMixin {
    /**
     * Supplies the block view and position passed to the hue lookup.
     */
    @Shadow @Final protected BlockRenderInfo blockInfo;
    /**
     * Its light array holds the four packed per-corner values compared against each vertex
     * lightmap.
     */
    @Shadow @Final protected AoCalculator aoCalc;

    @Inject(method = "shadeQuad", at = @At("TAIL"))
    private void contraptionlights$colorAoQuad(MutableQuadViewImpl quad, boolean ao, boolean emissive,
            boolean vanillaShade, CallbackInfo ci) {
        // Returns before any lightmap is read, leaving Indigo's output unchanged for flat or
        // emissive quads and whenever the feature is off.
        if (!ao || emissive || !ColorLightFeature.isEnabled()) return;
        int[] world = aoCalc.light;
        // Starts at 0, so the running maximum stays within 0-15.
        int block = 0;
        for (int i = 0; i < 4; i++) {
            int lightmap = quad.lightmap(i);
            // A vertex already carries a payload; leave the quad as it is.
            if ((lightmap & ColorLightPayload.MASK) != 0) return;
            // The shift and mask extract the block-light level. For example, 0x00F000F0 >> 4 is
            // 0x000F000F, and & 15 gives 15.
            block = Math.max(block, (world[i] >> 4) & 15);
        }
        int levels = ColorLightFeature.faceHue(blockInfo.blockView, blockInfo.blockPos, quad.lightFace(), block);
        // A zero result means no hue applies, so no vertex is touched.
        if (levels == 0) return;
        // Encoded once and shared by all four vertices.
        int payload = ColorLightPayload.fromLevels(levels);
        for (int i = 0; i < 4; i++) {
            // Only the low byte of each vertex lightmap is compared with the corner value. A
            // vertex at 0xF0 against a corner at 0x80 is skipped.
            int lightmap = quad.lightmap(i);
            // Only vertices not brighter than the AO light receive the payload.
            if ((lightmap & 0xff) <= (world[i] & 0xff)) quad.lightmap(i, lightmap | payload);
        }
    }
}
