// Stand-in for Minecraft's EntityRenderer: only the packed light of an entity.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;

public abstract class EntityRenderer<T extends Entity> {
    /**
     * The block and sky levels are computed inline here, whereas Minecraft reads them through
     * methods that subclasses can override.
     */
    public final int getPackedLightCoords(T entity, float partialTicks) {
        BlockPos pos = BlockPos.containing(entity.getLightProbePosition(partialTicks));
        int block = entity.isOnFire() ? 15 : entity.level().getBrightness(LightLayer.BLOCK, pos);
        return LightTexture.pack(block, entity.level().getBrightness(LightLayer.SKY, pos));
    }
}
