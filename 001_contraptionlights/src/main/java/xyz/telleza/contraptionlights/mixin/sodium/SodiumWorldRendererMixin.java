/*
 * Runs SodiumColorFormat.apply at the head of Sodium's initRenderer, so its setup is finished
 * before any of the renderer's own initialisation each time the renderer is initialised.
 */
package xyz.telleza.contraptionlights.mixin.sodium;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.sodium.SodiumColorFormat;

@Mixin(SodiumWorldRenderer.class)
public abstract class SodiumWorldRendererMixin {
    @Inject(method = "initRenderer", at = @At("HEAD"))
    private void contraptionlights$applyColorFormat(CommandList commandList, CallbackInfo ci) {
        SodiumColorFormat.apply();
    }
}
