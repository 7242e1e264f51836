/*
 * Rewrites every shader source string that Veil's vanilla shader processor returns from its modify
 * method, substituting the result of ColorShaderPatch.patch.
 */
package xyz.telleza.contraptionlights.mixin.veilshader;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import xyz.telleza.contraptionlights.light.color.ColorShaderPatch;

@Mixin(targets = "foundry.veil.impl.client.render.shader.processor.VanillaShaderProcessor", remap = false)
public abstract class VeilVanillaShaderMixin {
    /**
     * Remapping is off because the target class and method are Veil names, not Minecraft names.
     */
    @ModifyReturnValue(method = "modify", at = @At("RETURN"), remap = false)
    private static String contraptionlights$patchVeilVanillaShader(String source) {
        return ColorShaderPatch.patch(source);
    }
}
