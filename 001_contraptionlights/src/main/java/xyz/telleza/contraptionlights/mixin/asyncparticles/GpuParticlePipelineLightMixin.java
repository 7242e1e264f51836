package xyz.telleza.contraptionlights.mixin.asyncparticles;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import neoforge.fun.qu_an.minecraft.asyncparticles.client.addon.GpuParticleAddon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import xyz.telleza.contraptionlights.light.color.ParticleLightAccess;

/**
 * The same tinting for Async Particles versions that extract particle light in
 * {@code IParticlePipeline.extractBatch}: both the cached light and the GPU light coordinates read
 * there are wrapped.
 *
 * @implNote Applied only when the pipeline type exists in the installed Async Particles
 *           ({@link AsyncParticlesMixinPlugin}).
 */
@Mixin(targets = "neoforge.fun.qu_an.minecraft.asyncparticles.client.core.particle.gpu_acceleration.IParticlePipeline",
        remap = false)
public interface GpuParticlePipelineLightMixin {

    /**
     * Both reads inside extractBatch are wrapped. Missing either would leave part of the pipeline
     * untinted.
     */
    @WrapOperation(
            method = "extractBatch",
            at = @At(value = "INVOKE", target = "Lneoforge/fun/qu_an/minecraft/asyncparticles/client/addon/GpuParticleAddon;asyncparticles$getCachedLight()I"))
    private int contraptionlights$tintCachedLight(final GpuParticleAddon particle, final Operation<Integer> original) {
        // The original call runs first, so the tint only adjusts the value Async Particles
        // computed.
        final int light = original.call(particle);
        // A particle without ParticleLightAccess passes its light through unchanged.
        return particle instanceof ParticleLightAccess access ? access.contraptionlights$tint(light) : light;
    }

    @WrapOperation(
            method = "extractBatch",
            at = @At(value = "INVOKE", target = "Lneoforge/fun/qu_an/minecraft/asyncparticles/client/addon/GpuParticleAddon;asyncparticles$getGpuLightCoords(F)I"))
    private int contraptionlights$tintGpuLight(final GpuParticleAddon particle, final float partialTick, final Operation<Integer> original) {
        // The partial tick is forwarded as given, and the tint then applies to the interpolated
        // light coordinates.
        final int light = original.call(particle, partialTick);
        return particle instanceof ParticleLightAccess access ? access.contraptionlights$tint(light) : light;
    }
}
