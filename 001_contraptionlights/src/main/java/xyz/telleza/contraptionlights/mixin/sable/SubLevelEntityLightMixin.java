/*
 * Wraps the packed light lookup of every EntityRenderer. The original value is always computed
 * first. Only while LightSpace is active is that value passed, with the entity and partial tick,
 * to SubLevelEntityLight.seal, whose result replaces it.
 */
package xyz.telleza.contraptionlights.mixin.sable;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

import xyz.telleza.contraptionlights.light.LightSpace;
import xyz.telleza.contraptionlights.sable.SubLevelEntityLight;

@Mixin(value = EntityRenderer.class, priority = 1600)
public abstract class SubLevelEntityLightMixin {
    @WrapMethod(method = "getPackedLightCoords")
    private int contraptionlights$sealEntityLight(final Entity entity, final float partialTicks,
                                                  final Operation<Integer> original) {
        final int lightmap = original.call(entity, partialTicks);
        if (!LightSpace.isActive()) {
            return lightmap;
        }
        return SubLevelEntityLight.seal(lightmap, entity, partialTicks);
    }
}
