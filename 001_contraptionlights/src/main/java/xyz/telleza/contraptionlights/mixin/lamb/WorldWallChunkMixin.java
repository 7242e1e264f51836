/*
 * At the head of ClientLevel.onChunkLoaded, passes the loaded chunk's x and z coordinates to
 * WorldWalls.chunkLoaded. This runs before the level's own load handling.
 */
package xyz.telleza.contraptionlights.mixin.lamb;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.occlusion.WorldWalls;

/** Reports client chunk loads to {@link WorldWalls}. */
@Mixin(ClientLevel.class)
public abstract class WorldWallChunkMixin {
    @Inject(method = "onChunkLoaded", at = @At("HEAD"))
    private void contraptionlights$chunkLoaded(ChunkPos pos, CallbackInfo ci) {
        WorldWalls.chunkLoaded(pos.x, pos.z);
    }
}
