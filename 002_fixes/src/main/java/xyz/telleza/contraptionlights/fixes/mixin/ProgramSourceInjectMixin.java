/*
 * Intercepts the stream that Program.compileShader hands to compileShaderInternal, drains it,
 * decodes it as UTF-8 and lets SableShadingInjection.inject rewrite it when the program name is a
 * target. The result is handed on as a fresh in-memory stream. Programs that are not targets still
 * go through this read and re-encode, with their content unchanged.
 */
package xyz.telleza.contraptionlights.fixes.mixin;

import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.Program;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

import xyz.telleza.contraptionlights.fixes.ContraptionLightsFixes;
import xyz.telleza.contraptionlights.fixes.SableShadingInjection;

/**
 * Passes the GLSL source of each program through {@link SableShadingInjection} before it is
 * compiled.
 *
 * require=0: if the target shifts, the injection is skipped instead of failing. Any error while
 * rewriting leaves the source unchanged.
 */
@Mixin(Program.class)
public class ProgramSourceInjectMixin {

    /**
     * index = 2 selects the InputStream, the third argument of the call; the handler receives all
     * five arguments but replaces only that one with its return value.
     */
    @ModifyArg(
            method = "compileShader",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/shaders/Program;compileShaderInternal("
                            + "Lcom/mojang/blaze3d/shaders/Program$Type;"
                            + "Ljava/lang/String;"
                            + "Ljava/io/InputStream;"
                            + "Ljava/lang/String;"
                            + "Lcom/mojang/blaze3d/preprocessor/GlslPreprocessor;"
                            + ")I"),
            index = 2, require = 0, expect = 1)
    private static InputStream clfixes$injectSource(Program.Type type, String name, InputStream shaderData, String sourceName, GlslPreprocessor preprocessor) {
        byte[] raw;
        try {
            // Reading consumes shaderData, so past this point the source can only be handed on by
            // wrapping raw or the injected bytes in a new stream.
            raw = shaderData.readAllBytes();
        } catch (Throwable t) {
            ContraptionLightsFixes.LOGGER.error("Failed to read shader '{}'; leaving it unchanged.", name, t);
            return shaderData;
        }
        try {
            // The name argument picks the target; for example minecraft:rendertype_solid is
            // reduced to rendertype_solid and matches the vanilla terrain set.
            String injected = SableShadingInjection.inject(name, new String(raw, StandardCharsets.UTF_8));
            return new ByteArrayInputStream(injected.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            ContraptionLightsFixes.LOGGER.error("Failed to inject sub-level lighting into shader '{}'; leaving it unchanged.", name, t);
            return new ByteArrayInputStream(raw);
        }
    }
}
