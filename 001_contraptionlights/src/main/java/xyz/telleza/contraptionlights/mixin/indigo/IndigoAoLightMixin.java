package xyz.telleza.contraptionlights.mixin.indigo;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.fabricmc.fabric.impl.client.indigo.renderer.aocalc.AoCalculator;
import net.fabricmc.fabric.impl.client.indigo.renderer.mesh.QuadViewImpl;
import net.fabricmc.fabric.impl.client.indigo.renderer.render.BlockRenderInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.occlusion.CornerLight;

/**
 * Adjusts Indigo's smooth lighting: lightmap samples are stripped of the color payload bits, and
 * each corner of a computed face is corrected through {@link CornerLight} where it applies.
 */
@Mixin(value = AoCalculator.class, remap = false)
public abstract class IndigoAoLightMixin {
    @Shadow @Final protected BlockRenderInfo blockInfo;
    @Shadow @Final public int[] light;

    /** Strips the color payload bits so only the plain lightmap value is interpolated. */
    @ModifyReturnValue(method = "getLightmapCoordinates", at = @At("RETURN"))
    private static int contraptionlights$plainLight(int lightmap) {
        // Clears bits 8–14 and 24–30 (mask 0x7f007f00), the same payload bits IndigoQuadColorMixin
        // tests, so AO interpolates only the plain value. For example, 0x12F034F0 becomes
        // 0x00F000F0.
        return lightmap & 0x80ff80ff;
    }

    /** Corrects each corner's computed light once Indigo has finished the face. */
    @Inject(method = "compute", at = @At("TAIL"))
    private void contraptionlights$cornerLight(QuadViewImpl quad, boolean vanillaShade, CallbackInfo ci) {
        BlockPos pos = blockInfo.blockPos;
        // Where CornerLight does not apply, Indigo's computed values are left exactly as they are.
        if (!CornerLight.applies(pos)) return;
        Direction face = quad.lightFace();
        // Edits the shadowed array in place. Running at TAIL, this overwrites what compute has
        // just stored for this quad.
        int[] values = light;
        for (int i = 0; i < 4; i++) {
            // Corner i is corrected using vertex i's own position.
            values[i] = CornerLight.correct(values[i], blockInfo.blockView, pos, face,
                    quad.x(i), quad.y(i), quad.z(i));
        }
    }
}
