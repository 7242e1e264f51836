/*
 * Wraps every particle's getLightColor to add a color payload from the block at the particle's
 * position. The same step is exposed through ParticleLightAccess, so other code can tint a
 * lightmap for a particle directly.
 */
package xyz.telleza.contraptionlights.mixin.color;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightPayload;
import xyz.telleza.contraptionlights.light.color.ParticleLightAccess;

@Mixin(value = Particle.class, priority = 1500)
public abstract class ColoredParticleLightMixin implements ParticleLightAccess {

    /**
     * These shadowed fields are read when tint runs, so it uses the particle's current position
     * and level.
     */
    @Shadow protected double x;
    @Shadow protected double y;
    @Shadow protected double z;
    @Shadow protected ClientLevel level;

    @WrapMethod(method = "getLightColor(F)I")
    private int contraptionlights$tintParticle(float partialTick, Operation<Integer> original) {
        return contraptionlights$tint(original.call(partialTick));
    }

    @Override
    public int contraptionlights$tint(int lightmap) {
        // Zero or already-tagged values pass through untouched, so calling tint more than once on
        // the same value does not tag it twice.
        if (lightmap == 0 || (lightmap & ColorLightPayload.MASK) != 0) {
            return lightmap;
        }
        return ColorLightFeature.tag(lightmap, level,
                Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }
}
