// Stand-in for Async Particles' IParticlePipeline: only the members this project's mixin targets.
package neoforge.fun.qu_an.minecraft.asyncparticles.client.core.particle.gpu_acceleration;

import java.util.List;

import neoforge.fun.qu_an.minecraft.asyncparticles.client.addon.GpuParticleAddon;

public interface IParticlePipeline {
    /** Each particle's cached light followed by its light at {@code partialTick}, two ints per particle. */
    default int[] extractBatch(List<? extends GpuParticleAddon> particles, float partialTick) {
        int[] out = new int[particles.size() * 2];
        for (int i = 0; i < particles.size(); i++) {
            GpuParticleAddon particle = particles.get(i);
            out[i * 2] = particle.asyncparticles$getCachedLight();
            out[i * 2 + 1] = particle.asyncparticles$getGpuLightCoords(partialTick);
        }
        return out;
    }
}
