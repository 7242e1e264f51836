package xyz.telleza.contraptionlights.mixin.sodium;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import xyz.telleza.contraptionlights.sodium.SodiumColorVertexType;

/**
 * Binds the colour input of the patched chunk shader to the attribute slot the extended vertex
 * format feeds, before Sodium links the chunk program.
 */
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer")
public class SodiumChunkShaderMixin {
    @ModifyExpressionValue(
            method = "createShader",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/gl/shader/GlProgram;builder(Lnet/minecraft/resources/ResourceLocation;)Lnet/caffeinemc/mods/sodium/client/gl/shader/GlProgram$Builder;"
            )
    )
    private GlProgram.Builder contraptionlights$bindLightColor(GlProgram.Builder builder) {
        // No slot before the extended format is built; an unpatched shader ignores the binding.
        int index = SodiumColorVertexType.attributeIndex();
        return index < 0 ? builder : builder.bindAttribute(SodiumColorVertexType.ATTRIBUTE_NAME, index);
    }
}
