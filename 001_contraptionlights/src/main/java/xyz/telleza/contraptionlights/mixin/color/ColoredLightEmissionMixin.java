/*
 * Starts a color refresh whenever a block is queued for a light recheck in the client level's
 * light engine, while the feature is on.
 */
package xyz.telleza.contraptionlights.mixin.color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightRefresh;

@Mixin(LevelLightEngine.class)
public abstract class ColoredLightEmissionMixin {

    @Inject(method = "checkBlock", at = @At("HEAD"))
    private void contraptionlights$recolorEmitter(BlockPos pos, CallbackInfo ci) {
        if (!ColorLightFeature.isEnabled()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        // The hook applies to every LevelLightEngine, so this identity check drops calls from any
        // engine other than the current client level's. It also returns early when no level is
        // loaded.
        if (level == null || level.getLightEngine() != (Object) this) {
            return;
        }
        ColorLightRefresh.emissionChanged(level, pos);
    }
}
