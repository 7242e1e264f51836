// Stand-in for Async Particles' GpuParticleAddon: only the members this project calls.
package neoforge.fun.qu_an.minecraft.asyncparticles.client.addon;

public interface GpuParticleAddon {
    int asyncparticles$getGpuLightCoords(float partialTick);

    int asyncparticles$getCachedLight();
}
