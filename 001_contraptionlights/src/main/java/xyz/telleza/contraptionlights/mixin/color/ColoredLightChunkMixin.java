/*
 * Drops cached color data for a whole chunk column whenever the client level reports that chunk as
 * loaded, while the feature is on.
 */
package xyz.telleza.contraptionlights.mixin.color;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.color.ColorLightEngine;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;

@Mixin(ClientLevel.class)
public abstract class ColoredLightChunkMixin {

    @Inject(method = "onChunkLoaded", at = @At("HEAD"))
    private void contraptionlights$invalidateChunkColor(ChunkPos pos, CallbackInfo ci) {
        if (!ColorLightFeature.isEnabled()) {
            return;
        }
        ClientLevel level = (ClientLevel) (Object) this;
        // Passes the level's lowest and highest section indices, so the range spans the full
        // height of the column at (pos.x, pos.z).
        ColorLightEngine.invalidateChunk(pos.x, pos.z, level.getMinSection(), level.getMaxSection());
    }
}
