/*
 * Checks that the light tint for GPU-rendered particles lays a block's configured colour over the
 * particle's own light. A test world gets a red glowstone with block light 14 in the cell beside
 * it; a particle merged with ColoredParticleLightMixin through AppliedMixin and a plain particle
 * both sit in that cell. Each handler of GpuParticleLightMixin, merged into the renderer, and of
 * the pipeline mixin, reached through a proxy of its interface, is invoked reflectively with an
 * Operation that performs the read it wraps. ColorTestWorld is restored after each test.
 */
package xyz.telleza.contraptionlights.mixin.asyncparticles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import neoforge.fun.qu_an.minecraft.asyncparticles.client.addon.GpuParticleAddon;
import neoforge.fun.qu_an.minecraft.asyncparticles.client.core.particle.gpu_acceleration.opengl.GlTfParticleRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.light.color.ColorLightPayload;
import xyz.telleza.contraptionlights.light.color.ColorTestWorld;
import xyz.telleza.contraptionlights.mixin.AppliedMixin;
import xyz.telleza.contraptionlights.mixin.color.ColoredParticleLightMixin;

class GpuParticleLightMixinTest {

    /** A particle as Async Particles extends it, reading its light as the vanilla particle does. */
    public static class GpuParticle extends Particle implements GpuParticleAddon {
        @Override
        public int asyncparticles$getGpuLightCoords(float partialTick) {
            // Both reads go through getLightColor, which the merged colour mixin alters, so only
            // the merged particle carries a tint.
            return getLightColor(partialTick);
        }

        @Override
        public int asyncparticles$getCachedLight() {
            return getLightColor(0);
        }

        /**
         * Sets the inherited level and position fields directly and returns this, so it chains
         * after construction.
         */
        GpuParticle at(ClientLevel level, double x, double y, double z) {
            this.level = level;
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }

    @BeforeAll
    static void start() {
        ColorTestWorld.start();
    }

    @AfterEach
    void restore() {
        ColorTestWorld.restore();
    }

    @Test
    void gpuParticleLightTakesTheHueAtItsBlock() throws Exception {
        ColorTestWorld.enable();
        ColorTestWorld.load("""
                {"values": [{"block": "minecraft:glowstone", "color": "#FF0000"}]}""");
        ClientLevel level = ColorTestWorld.enter();
        ColorTestWorld.place(level, 0, 64, 0, Blocks.GLOWSTONE);
        // The particle at (1.5, 64.2, 0.5) floors to this cell, (1, 64, 0), with the glowstone at
        // x = 0 beside it.
        level.getLightEngine().setLightValue(LightLayer.BLOCK, new BlockPos(1, 64, 0), 14);
        GpuParticle particle = AppliedMixin.of(ColoredParticleLightMixin.class, GpuParticle.class)
                .getDeclaredConstructor().newInstance().at(level, 1.5, 64.2, 0.5);
        GpuParticleAddon plain = new GpuParticle().at(level, 1.5, 64.2, 0.5);

        Object renderer = AppliedMixin.of(GpuParticleLightMixin.class, GlTfParticleRenderer.class)
                .getDeclaredConstructor().newInstance();
        // The proxy is an instance of the pipeline mixin interface, so its declared handlers can
        // be invoked on it; calls reaching the invocation handler return null.
        Object pipeline = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GpuParticlePipelineLightMixin.class}, (proxy, method, args) -> null);
        // Both renderers' wraps of both reads put red over the particle's own light; a particle
        // without the access interface keeps its light.
        for (String handler : new String[] {"contraptionlights$tintGpuLight", "contraptionlights$tintAppendedLight"}) {
            assertTinted(renderer, handler, particle, plain);
        }
        for (String handler : new String[] {"contraptionlights$tintGpuLight", "contraptionlights$tintCachedLight"}) {
            assertTinted(pipeline, handler, particle, plain);
        }
    }

    /** Runs the handler around the read it wraps, as Async Particles runs it, for both particles. */
    private static void assertTinted(Object target, String name, GpuParticleAddon particle, GpuParticleAddon plain)
            throws Exception {
        // A proxy's handlers are declared on the interface, not on the proxy class, so the lookup
        // uses the interface there.
        Class<?> owner = target instanceof GpuParticlePipelineLightMixin ? GpuParticlePipelineLightMixin.class : target.getClass();
        Method handler = Arrays.stream(owner.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        // Handlers need not be public, so reflection access is opened first.
        handler.setAccessible(true);
        int tinted = wrap(handler, target, particle);
        // The bits under BASE_MASK must still be the particle's own packed light, block 14 and sky
        // 0.
        assertEquals(LightTexture.pack(14, 0), tinted & ColorLightPayload.BASE_MASK);
        // The colour levels in the payload must be 0xF00, the value expected for the red
        // glowstone.
        assertEquals(0xF00, ColorLightPayload.levelsOf(tinted));
        // The plain particle lacks the access interface, so its light comes back untouched.
        assertEquals(LightTexture.pack(14, 0), wrap(handler, target, plain));
    }

    private static int wrap(Method handler, Object target, GpuParticleAddon particle) throws Exception {
        // Each Operation performs the wrapped read on its first argument, as the real call would.
        Operation<Integer> gpu = args -> ((GpuParticleAddon) args[0]).asyncparticles$getGpuLightCoords((float) args[1]);
        Operation<Integer> cached = args -> ((GpuParticleAddon) args[0]).asyncparticles$getCachedLight();
        // Handlers wrapping the GPU read take particle, partial tick and operation, those wrapping
        // the cached read take particle and operation, so the parameter count picks the call.
        return (int) (handler.getParameterCount() == 3
                ? handler.invoke(target, particle, 0.5f, gpu)
                : handler.invoke(target, particle, cached));
    }
}
