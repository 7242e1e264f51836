/*
 * Keeps color payload bits through the smooth-lighting blends the block renderer computes for each
 * face corner. Both overloads pass the game's own result to ColorLightFeature along with the raw
 * inputs, which still carry their payloads. This lets color be mixed alongside brightness.
 */
package xyz.telleza.contraptionlights.mixin.color;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;

@Mixin(targets = "net.minecraft.client.renderer.block.ModelBlockRenderer$AmbientOcclusionFace")
public abstract class ColoredLightBlendMixin {

    @WrapMethod(method = "blend(IIII)I")
    private int contraptionlights$blendColorCorner(int lightColor0, int lightColor1, int lightColor2,
                                                   int lightColor3, Operation<Integer> original) {
        if (!ColorLightFeature.isEnabled()) {
            return original.call(lightColor0, lightColor1, lightColor2, lightColor3);
        }
        // Masking with 0x80FF80FF clears bits 8–14 and 24–30 of each input. The game's blend then
        // works only on the low byte and top bit of each 16-bit half, while the unmasked inputs go
        // to blendCorner separately.
        int base = original.call(lightColor0 & 0x80FF80FF, lightColor1 & 0x80FF80FF,
                lightColor2 & 0x80FF80FF, lightColor3 & 0x80FF80FF);
        return ColorLightFeature.blendCorner(base, lightColor0, lightColor1, lightColor2, lightColor3);
    }

    /**
     * The weighted overload keeps the game's result as the base and gives blendWeighted the raw
     * inputs and the same four weights.
     */
    @ModifyReturnValue(method = "blend(IIIIFFFF)I", at = @At("RETURN"))
    private int contraptionlights$blendColor(int blended, int brightness0, int brightness1, int brightness2,
                                             int brightness3, float weight0, float weight1, float weight2, float weight3) {
        return ColorLightFeature.blendWeighted(blended, brightness0, brightness1, brightness2, brightness3,
                weight0, weight1, weight2, weight3);
    }
}
