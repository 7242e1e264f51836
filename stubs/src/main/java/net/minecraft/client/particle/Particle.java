// Stand-in for Minecraft's Particle: position, level and the light it is drawn with.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

public abstract class Particle {
    protected ClientLevel level;
    protected double x;
    protected double y;
    protected double z;

    protected Particle() {
    }

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    protected int getLightColor(float partialTick) {
        // There is no check for a loaded chunk here, whereas Minecraft gives 0 when the position's
        // chunk is not loaded.
        return LevelRenderer.getLightColor(level, new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)));
    }
}
