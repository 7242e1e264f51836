/*
 * Public entry points for other mods. One pair registers light colour providers, either for one
 * block or globally. The other call reports that a block's light colour changed, so the coloured
 * light refresh, and with Sable the sub-level refresh, recompute it.
 */
package xyz.telleza.contraptionlights.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import xyz.telleza.contraptionlights.compat.SableCompat;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightRefresh;
import xyz.telleza.contraptionlights.light.color.LightColorProviders;
import xyz.telleza.contraptionlights.sable.SubLevelLightRefresh;

public final class ContraptionLightsApi {

    private ContraptionLightsApi() {
    }

    public static void registerLightColor(Block block, LightColorProvider provider) {
        LightColorProviders.register(block, provider);
    }

    public static void registerLightColor(LightColorProvider provider) {
        LightColorProviders.register(provider);
    }

    public static void lightColorChanged(Level level, BlockPos pos) {
        // Silently ignored for null arguments, on the server, or while coloured light is disabled.
        if (level == null || pos == null || !level.isClientSide() || !ColorLightFeature.isEnabled()) return;

        // Made immutable because the position is stored by the refresh calls while callers may
        // reuse a mutable one.
        BlockPos at = pos.immutable();
        // Passes the block's current emission, so a change in brightness alongside the colour is
        // picked up too.
        ColorLightRefresh.auxLightChanged(level, at, level.getBlockState(at).getLightEmission(level, at));

        if (SableCompat.isLoaded()) SubLevelLightRefresh.markChanged(level, at);
    }
}
