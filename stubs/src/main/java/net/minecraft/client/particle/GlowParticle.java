// Stand-in for Minecraft's GlowParticle: a particle that declares its own, self-lit light.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;

public class GlowParticle extends Particle {
    public GlowParticle() {
    }

    public GlowParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Override
    public int getLightColor(float partialTick) {
        return LightTexture.pack(15, LightTexture.sky(super.getLightColor(partialTick)));
    }
}
