package xyz.telleza.contraptionlights.mixin.sodium;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import xyz.telleza.contraptionlights.sodium.SodiumColorShader;

@Mixin(ShaderLoader.class)
public abstract class SodiumShaderSourceMixin {
    /**
     * Every shader source Sodium loads passes here; the patch picks the opaque chunk vertex shader
     * so it reads the colour bytes of the extended format.
     */
    @ModifyReturnValue(method = "getShaderSource", at = @At("RETURN"))
    private static String contraptionlights$patchChunkShader(String source, @Local(argsOnly = true) ResourceLocation name) {
        return SodiumColorShader.patch(name.getPath(), source);
    }
}
