/*
 * Brackets each LambDynamicLights chunk rebuild scheduling call, calling
 * ColorLightEngine.beginRemesh at its head and endRemesh at each normal return. An exception
 * thrown inside the call skips endRemesh.
 */
package xyz.telleza.contraptionlights.mixin.lamb;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.color.ColorLightEngine;

@Mixin(targets = "dev.lambdaurora.lambdynlights.engine.scheduler.ChunkRebuildScheduler", remap = false)
public class LambChunkRebuildMixin {
    @Inject(method = "scheduleChunkRebuild(J)V", at = @At("HEAD"))
    private void contraptionlights$beginRemesh(final long section, final CallbackInfo ci) {
        ColorLightEngine.beginRemesh();
    }

    @Inject(method = "scheduleChunkRebuild(J)V", at = @At("RETURN"))
    private void contraptionlights$endRemesh(final long section, final CallbackInfo ci) {
        ColorLightEngine.endRemesh();
    }
}
