// Stand-in for Async Particles' GlTfParticleRenderer: only the members this project's mixin targets (GPU work is not done here).
package neoforge.fun.qu_an.minecraft.asyncparticles.client.core.particle.gpu_acceleration.opengl;

import java.util.List;

import neoforge.fun.qu_an.minecraft.asyncparticles.client.addon.GpuParticleAddon;

public class GlTfParticleRenderer {
    /** Each particle's light at {@code partialTick}, as it would be uploaded. */
    public int[] tick(List<? extends GpuParticleAddon> particles, float partialTick) {
        int[] lights = new int[particles.size()];
        for (int i = 0; i < lights.length; i++) {
            lights[i] = particles.get(i).asyncparticles$getGpuLightCoords(partialTick);
        }
        return lights;
    }

    /** The cached light of each particle being appended. */
    public int[] extractAppendParticles(List<? extends GpuParticleAddon> particles) {
        int[] lights = new int[particles.size()];
        for (int i = 0; i < lights.length; i++) {
            lights[i] = particles.get(i).asyncparticles$getCachedLight();
        }
        return lights;
    }
}
