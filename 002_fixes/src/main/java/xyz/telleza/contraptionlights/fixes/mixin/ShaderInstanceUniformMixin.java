/*
 * Adds the uniforms the rewritten terrain shaders declare to a ShaderInstance's uniform list
 * during construction, just before updateLocations runs, so that call resolves their locations
 * along with the declared ones. Vanilla chunk shaders get the enable flag, NormalMat and the
 * sky-light scale. Iris terrain shaders get the iris_ sky-light scale and enable flag. Both groups
 * also get the two masters. The names come from the same constants SableShadingInjection writes
 * into the source, and UniformMasterMixin keeps the master values current afterwards.
 */
package xyz.telleza.contraptionlights.fixes.mixin;

import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.shaders.Shader;
import com.mojang.blaze3d.shaders.Uniform;

import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.fixes.ContraptionLightsFixes;
import xyz.telleza.contraptionlights.fixes.SableFixSettings;
import xyz.telleza.contraptionlights.fixes.SableShadingInjection;

/**
 * Registers the uniforms the injected shading reads (see {@link SableShadingInjection}) on the
 * matching shader instances, before their locations are resolved. The sky-light scales start at
 * 1.0 and the masters at their current settings.
 */
@Mixin(ShaderInstance.class)
public abstract class ShaderInstanceUniformMixin {

    /**
     * The list updateLocations walks; adding entries here, before that call, is what lets the new
     * uniforms be located.
     */
    @Shadow @Final private List<Uniform> uniforms;
    @Shadow @Final private String name;
    @Shadow @Final private Program vertexProgram;

    @Inject(method = "<init>(Lnet/minecraft/server/packs/resources/ResourceProvider;"
            + "Lnet/minecraft/resources/ResourceLocation;"
            + "Lcom/mojang/blaze3d/vertex/VertexFormat;)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/ShaderInstance;updateLocations()V"), require = 0, expect = 1)
    private void clfixes$registerUniforms(CallbackInfo ci) {
        // Uniform takes its owning Shader; the cast goes through Object because the mixin class
        // itself does not declare Shader.
        Shader self = (Shader) (Object) this;
        try {
            // The else if keeps a shader from getting both groups, though the two name sets share
            // no entries anyway.
            if (matches(SableShadingInjection.CHUNK_SHADER_NAMES)) {
                uniforms.add(new Uniform(SableShadingInjection.UNIFORM_ENABLE, Uniform.getTypeFromString("float"), 1, self));
                // NormalMat is a mat3, hence the matrix3x3 type and nine values.
                uniforms.add(new Uniform(SableShadingInjection.UNIFORM_NORMAL_MAT, Uniform.getTypeFromString("matrix3x3"), 9, self));
                uniforms.add(seededSkyLightScale(SableShadingInjection.UNIFORM_SKY_LIGHT_SCALE, self));
                addMasters(self);
            } else if (matches(SableShadingInjection.IRIS_TERRAIN_SHADER_NAMES)) {
                // No NormalMat is added here, because the injected Iris code reads the pack's own
                // iris_NormalMat.
                uniforms.add(seededSkyLightScale(SableShadingInjection.UNIFORM_IRIS_SKY_LIGHT_SCALE, self));
                uniforms.add(new Uniform(SableShadingInjection.UNIFORM_IRIS_ENABLE,
                        Uniform.getTypeFromString("float"), 1, self));
                addMasters(self);
            }
        } catch (Throwable t) {
            ContraptionLightsFixes.LOGGER.error("Failed to register sub-level lighting uniforms on shader '{}'.", name, t);
        }
    }

    /** Matches on the shader's own name or, failing that, its vertex program's name. */
    @Unique
    private boolean matches(Set<String> names) {
        // For example, minecraft:rendertype_cutout is compared as rendertype_cutout.
        if (names.contains(SableShadingInjection.simpleName(name))) {
            return true;
        }
        return vertexProgram != null
                && names.contains(SableShadingInjection.simpleName(vertexProgram.getName()));
    }

    @Unique
    private void addMasters(Shader parent) {
        uniforms.add(seededMaster(SableShadingInjection.UNIFORM_SHADE_MASTER, SableFixSettings.directionalShade, parent));
        uniforms.add(seededMaster(SableShadingInjection.UNIFORM_SKY_MASTER, SableFixSettings.skyLight, parent));
    }

    @Unique
    private static Uniform seededMaster(String name, boolean on, Shader parent) {
        Uniform uniform = new Uniform(name, Uniform.getTypeFromString("float"), 1, parent);
        // The shaders use the master as the weight in mix(1.0, x, master), so 0.0 gives 1.0 (no
        // effect) and 1.0 gives the full shading or scale x.
        uniform.set(on ? 1.0F : 0.0F);
        return uniform;
    }

    @Unique
    private static Uniform seededSkyLightScale(String name, Shader parent) {
        Uniform uniform = new Uniform(name, Uniform.getTypeFromString("float"), 1, parent);
        // A scale of 1.0 makes the sky-light factor mix(1.0, 1.0, master) = 1.0 whatever the
        // master is, so sky light stays untouched until the scale changes.
        uniform.set(1.0F);
        return uniform;
    }
}
