/*
 * Tags each entity's packed light with a color payload, while the feature is on. The payload is
 * sampled at the block holding the entity's light probe position. The game's own value is computed
 * first and kept as the base.
 */
package xyz.telleza.contraptionlights.mixin.color;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;

@Mixin(value = EntityRenderer.class, priority = 1500)
public abstract class ColoredEntityLightMixin {

    @WrapMethod(method = "getPackedLightCoords")
    private int contraptionlights$tagEntityLight(Entity entity, float partialTicks,
                                                 Operation<Integer> original) {
        int lightmap = original.call(entity, partialTicks);
        if (!ColorLightFeature.isEnabled()) {
            return lightmap;
        }
        // BlockPos.containing floors each coordinate, so a probe at (-0.5, 64.2, 3.9) samples
        // block (-1, 64, 3).
        return ColorLightFeature.tag(lightmap, entity.level(),
                BlockPos.containing(entity.getLightProbePosition(partialTicks)));
    }
}
