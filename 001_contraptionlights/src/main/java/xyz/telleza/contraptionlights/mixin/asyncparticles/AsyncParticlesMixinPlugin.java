package xyz.telleza.contraptionlights.mixin.asyncparticles;

import java.nio.file.Files;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import xyz.telleza.contraptionlights.mixin.ModGatedMixinPlugin;

/**
 * Picks the one of our two Async Particles mixins that fits the installed Async Particles.
 *
 * <p>Whether the installed version has the {@code IParticlePipeline} type is probed straight from
 * the mod's jar, without loading any class.
 */
public class AsyncParticlesMixinPlugin extends ModGatedMixinPlugin {

    private static final String PIPELINE =
            "neoforge/fun/qu_an/minecraft/asyncparticles/client/core/particle/gpu_acceleration/IParticlePipeline.class";

    /**
     * This is set in onLoad, which runs before any shouldApplyMixin query.
     */
    private boolean pipeline;

    @Override
    protected String requiredModId() {
        return "asyncparticles";
    }

    @Override
    public void onLoad(final String mixinPackage) {
        super.onLoad(mixinPackage);
        try {
            final ModFileInfo file = LoadingModList.get().getModFileById(requiredModId());
            // The class file is looked up as a resource inside the mod file, so no class is
            // loaded. A missing mod leaves this false.
            this.pipeline = file != null && Files.exists(file.getFile().findResource(PIPELINE));
        } catch (final RuntimeException ignored) {
            this.pipeline = false;
        }
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        if (!super.shouldApplyMixin(targetClassName, mixinClassName)) {
            return false;
        }
        // the pipeline mixin applies only when the pipeline type exists, every other mixin only when it does not
        return mixinClassName.endsWith("GpuParticlePipelineLightMixin") == this.pipeline;
    }
}
