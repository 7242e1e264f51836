package xyz.telleza.contraptionlights.mixin.color;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.color.AnimatedLightmap;

/**
 * Writes the animated slot colors into the lightmap image after vanilla has filled it and before it is
 * uploaded, so the colors move every lightmap update.
 */
@Mixin(LightTexture.class)
public abstract class ColoredLightmapUpdateMixin {

    @Shadow
    @Final
    private NativeImage lightPixels;

    @Inject(method = "updateLightTexture",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/texture/DynamicTexture;upload()V"))
    private void contraptionlights$writeAnimatedColors(float partialTicks, CallbackInfo ci) {
        AnimatedLightmap.write(lightPixels);
    }
}
