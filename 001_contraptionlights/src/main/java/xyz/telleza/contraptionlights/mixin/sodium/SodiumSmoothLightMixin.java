/*
 * Carries coloured light through Sodium's smooth lighting pipeline. Each calculate call starts by
 * clearing the colour pending in SodiumVertexColor. AoFaceData's getBlendedBlockLight then offers
 * a colour, and getLightMapCoord takes it and ORs its payload into the packed lightmap value.
 * Irregular faces drop any pending colour and are coloured through SodiumQuadColor.applyAt from
 * the block position.
 */
package xyz.telleza.contraptionlights.mixin.sodium;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.caffeinemc.mods.sodium.client.model.light.data.LightDataAccess;
import net.caffeinemc.mods.sodium.client.model.light.data.QuadLightData;
import net.caffeinemc.mods.sodium.client.model.light.smooth.SmoothLightPipeline;
import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightPayload;
import xyz.telleza.contraptionlights.sodium.SodiumQuadColor;
import xyz.telleza.contraptionlights.sodium.SodiumVertexColor;

@Mixin(SmoothLightPipeline.class)
public abstract class SodiumSmoothLightMixin {
    @Shadow
    @Final
    private LightDataAccess lightCache;

    /**
     * Clearing at HEAD keeps a colour left from an earlier quad from being attached to this quad's
     * first lightmap coordinate.
     */
    @Inject(method = "calculate", at = @At("HEAD"))
    private void contraptionlights$clearPendingColor(ModelQuadView quad, BlockPos pos, QuadLightData out,
                                                     Direction cullFace, Direction lightFace, boolean shade,
                                                     boolean emissive, CallbackInfo ci) {
        SodiumVertexColor.clear();
    }

    @Inject(method = "applyIrregularFace", at = @At("TAIL"))
    private void contraptionlights$colorIrregularFace(BlockPos pos, ModelQuadView quad, QuadLightData out,
                                                      boolean enableNormals, CallbackInfo ci) {
        // Drops any colour pending from blending so a later lightmap coordinate cannot take it,
        // then colours the quad from the position.
        SodiumVertexColor.clear();
        SodiumQuadColor.applyAt(lightCache, pos, out);
    }

    @ModifyReturnValue(method = "getLightMapCoord", at = @At("RETURN"))
    private static int contraptionlights$colorLightMapCoord(int packed) {
        if (!ColorLightFeature.isEnabled()) {
            return packed;
        }
        int levels = SodiumVertexColor.take();
        // A taken level of 0 returns the packed value unchanged; otherwise the colour payload is
        // ORed into it.
        return levels == 0 ? packed : packed | ColorLightPayload.fromLevels(levels);
    }
}
