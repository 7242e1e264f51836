/*
 * Clamps decoded block and sky light levels to their low four bits, so extra bits in a packed
 * lightmap never show up as a level above 15.
 */
package xyz.telleza.contraptionlights.mixin.color;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = LightTexture.class, priority = 1500)
public abstract class ColoredLightmapDecodeMixin {

    @ModifyReturnValue(method = "block(I)I", at = @At("RETURN"))
    private static int contraptionlights$maskBlockLevel(int level) {
        // For example, a decoded value of 0x2E becomes 0xE, which is 14.
        return level & 0xF;
    }

    @ModifyReturnValue(method = "sky(I)I", at = @At("RETURN"))
    private static int contraptionlights$maskSkyLevel(int level) {
        return level & 0xF;
    }
}
