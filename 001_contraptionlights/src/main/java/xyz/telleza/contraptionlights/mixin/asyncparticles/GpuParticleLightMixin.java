/*
 * Wraps the two per-particle light reads in the OpenGL and Vulkan GPU renderers: the GPU light
 * coordinates read in tick and the cached light read in extractAppendParticles. Each wrapper calls
 * the original read first, then passes that packed light through one shared helper. The helper
 * tints it only when the particle implements ParticleLightAccess.
 */
package xyz.telleza.contraptionlights.mixin.asyncparticles;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import neoforge.fun.qu_an.minecraft.asyncparticles.client.addon.GpuParticleAddon;
import neoforge.fun.qu_an.minecraft.asyncparticles.client.core.particle.gpu_acceleration.opengl.GlTfParticleRenderer;
import neoforge.fun.qu_an.minecraft.asyncparticles.client.core.particle.gpu_acceleration.vulkan.VkCompParticleRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

import xyz.telleza.contraptionlights.light.color.ParticleLightAccess;

/**
 * Threads the contraption tint through the per-particle light Async Particles hands its GPU
 * renderers, both in {@code tick} and in {@code extractAppendParticles}.
 *
 * @implNote Only applied when the installed Async Particles has no {@code IParticlePipeline}
 *           ({@link AsyncParticlesMixinPlugin}); otherwise {@link GpuParticlePipelineLightMixin} does this.
 */
@Mixin(value = {GlTfParticleRenderer.class, VkCompParticleRenderer.class}, remap = false)
public abstract class GpuParticleLightMixin {

    // The partial tick is forwarded unchanged, so the original light is computed exactly as the
    // renderer would compute it before any tint.
    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lneoforge/fun/qu_an/minecraft/asyncparticles/client/addon/GpuParticleAddon;asyncparticles$getGpuLightCoords(F)I"))
    private int contraptionlights$tintGpuLight(final GpuParticleAddon particle, final float partialTick, final Operation<Integer> original) {
        return contraptionlights$tint(particle, original.call(particle, partialTick));
    }

    // Same pattern for the cached light value; both paths share one helper so the two renderers
    // tint identically.
    @WrapOperation(
            method = "extractAppendParticles",
            at = @At(value = "INVOKE", target = "Lneoforge/fun/qu_an/minecraft/asyncparticles/client/addon/GpuParticleAddon;asyncparticles$getCachedLight()I"))
    private int contraptionlights$tintAppendedLight(final GpuParticleAddon particle, final Operation<Integer> original) {
        return contraptionlights$tint(particle, original.call(particle));
    }

    @Unique
    private static int contraptionlights$tint(final GpuParticleAddon particle, final int light) {
        // A particle that does not implement ParticleLightAccess keeps its original light
        // untouched.
        return particle instanceof ParticleLightAccess access ? access.contraptionlights$tint(light) : light;
    }
}
