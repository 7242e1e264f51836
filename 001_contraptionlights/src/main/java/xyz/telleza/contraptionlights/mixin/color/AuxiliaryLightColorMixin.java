/*
 * Feeds changes in NeoForge's per-chunk auxiliary light into the color refresh. It acts on the
 * client only, and only while the colored-light feature is on. The hook runs before setLightAt
 * stores the new value, so the current level can still be read and weighed against the new one.
 */
package xyz.telleza.contraptionlights.mixin.color;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.world.LevelChunkAuxiliaryLightManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightRefresh;

@Mixin(LevelChunkAuxiliaryLightManager.class)
public abstract class AuxiliaryLightColorMixin {

    @Shadow
    @Final
    private LevelChunk owner;

    @Shadow
    public abstract int getLightAt(BlockPos pos);

    @Inject(method = "setLightAt", at = @At("HEAD"))
    private void contraptionlights$recolorAround(BlockPos pos, int value, CallbackInfo ci) {
        if (!ColorLightFeature.isEnabled()) {
            return;
        }
        Level level = owner.getLevel();
        if (level == null || !level.isClientSide()) {
            return;
        }
        // Passes the larger of the new and current levels, so the refresh covers the wider of the
        // two reaches. A light dropping from 14 to 0 still reports 14, so the area it used to tint
        // gets recolored.
        ColorLightRefresh.auxLightChanged(level, pos, Math.max(value, getLightAt(pos)));
    }
}
