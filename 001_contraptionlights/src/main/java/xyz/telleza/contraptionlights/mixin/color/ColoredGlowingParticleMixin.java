/*
 * Applies the particle color tag to four glowing particle types that override getLightColor. It
 * works on whatever value their override returns. Extending Particle gives direct access to its
 * level and position fields.
 */
package xyz.telleza.contraptionlights.mixin.color;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.FlameParticle;
import net.minecraft.client.particle.FlyTowardsPositionParticle;
import net.minecraft.client.particle.GlowParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.PortalParticle;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightPayload;

@Mixin(value = {
        FlameParticle.class,
        GlowParticle.class,
        PortalParticle.class,
        FlyTowardsPositionParticle.class
}, priority = 1500)
public abstract class ColoredGlowingParticleMixin extends Particle {

    // Present only because a subclass of Particle must declare a constructor that calls a
    // superclass one.
    protected ColoredGlowingParticleMixin(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @ModifyReturnValue(method = "getLightColor(F)I", at = @At("RETURN"))
    private int contraptionlights$retintParticle(int lightmap) {
        // A zero lightmap, or one that already carries payload bits, is returned unchanged, so a
        // value tagged earlier is not tagged again.
        if (lightmap == 0 || (lightmap & ColorLightPayload.MASK) != 0) {
            return lightmap;
        }
        // Positions are floored, so x = -0.2 samples block column -1.
        return ColorLightFeature.tag(lightmap, level, Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }
}
