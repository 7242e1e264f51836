/*
 * Marks the span of each client light update, so color invalidation can tell re-meshing caused by
 * light changes apart from other dirty sections. beginRemesh runs at the start of onLightUpdate
 * and endRemesh at its return. Any section marked dirty inside the call is therefore seen while
 * the remesh flag is set.
 */
package xyz.telleza.contraptionlights.mixin.color;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.color.ColorLightEngine;

@Mixin(ClientChunkCache.class)
public abstract class ColoredLightUpdateMixin {

    @Inject(method = "onLightUpdate", at = @At("HEAD"))
    private void contraptionlights$beginLightUpdate(LightLayer layer, SectionPos pos, CallbackInfo ci) {
        ColorLightEngine.beginRemesh();
    }

    @Inject(method = "onLightUpdate", at = @At("RETURN"))
    private void contraptionlights$endLightUpdate(LightLayer layer, SectionPos pos, CallbackInfo ci) {
        // Must pair with beginRemesh. Between the two calls, ColoredLightInvalidationMixin skips
        // section invalidation.
        ColorLightEngine.endRemesh();
    }
}
