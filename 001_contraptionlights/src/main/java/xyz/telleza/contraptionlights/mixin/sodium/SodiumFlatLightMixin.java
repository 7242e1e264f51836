/*
 * Adds coloured light to quads lit by Sodium's flat lighting pipeline. After calculate has filled
 * out, the injection passes the pipeline's light cache, the block position and the light face to
 * SodiumQuadColor.apply along with the finished QuadLightData.
 */
package xyz.telleza.contraptionlights.mixin.sodium;

import net.caffeinemc.mods.sodium.client.model.light.data.LightDataAccess;
import net.caffeinemc.mods.sodium.client.model.light.data.QuadLightData;
import net.caffeinemc.mods.sodium.client.model.light.flat.FlatLightPipeline;
import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.sodium.SodiumQuadColor;

@Mixin(FlatLightPipeline.class)
public abstract class SodiumFlatLightMixin {
    @Shadow
    @Final
    private LightDataAccess lightCache;

    @Inject(method = "calculate", at = @At("TAIL"))
    private void contraptionlights$colorFlatLight(ModelQuadView quad, BlockPos pos, QuadLightData out,
                                                  Direction cullFace, Direction lightFace, boolean shade,
                                                  boolean emissive, CallbackInfo ci) {
        // Runs at TAIL, so Sodium's own lightmap values in out are already written before colour
        // is applied.
        SodiumQuadColor.apply(lightCache, pos, lightFace, out);
    }
}
