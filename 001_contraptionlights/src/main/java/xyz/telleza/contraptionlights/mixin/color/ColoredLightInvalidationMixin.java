/*
 * Ties color-cache upkeep to the level renderer's lifecycle. Section re-mesh requests and block
 * changes invalidate cached color for the affected section. Block changes that alter color reach
 * also schedule a wider refresh afterwards. Full reloads and level switches reset the caches.
 * Section invalidation is skipped while ColorLightEngine reports a remesh in progress, which
 * ColoredLightUpdateMixin brackets around client light updates.
 */
package xyz.telleza.contraptionlights.mixin.color;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.color.ColorLightEngine;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightRefresh;

@Mixin(LevelRenderer.class)
public abstract class ColoredLightInvalidationMixin {

    @Inject(method = "setSectionDirty(IIIZ)V", at = @At("HEAD"))
    private void contraptionlights$invalidateColor(int sectionX, int sectionY, int sectionZ,
                                                   boolean important, CallbackInfo ci) {
        // The remesh flag filters out re-mesh requests raised during a light update, so they are
        // not treated as color invalidations.
        if (ColorLightFeature.isEnabled() && !ColorLightEngine.inRemesh()) {
            ColorLightEngine.invalidate(sectionX, sectionY, sectionZ);
        }
    }

    @Inject(method = "blockChanged", at = @At("HEAD"))
    private void contraptionlights$invalidateOnBlockChange(BlockGetter level, BlockPos pos,
                                                           BlockState oldState, BlockState newState,
                                                           int flags, CallbackInfo ci) {
        if (ColorLightFeature.isEnabled()) {
            // Section coordinates are block coordinates divided by 16 and rounded down, so x = 17
            // maps to 1 and x = -1 maps to -1.
            ColorLightEngine.invalidate(
                    SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getY()),
                    SectionPos.blockToSectionCoord(pos.getZ()));
        }
    }

    @Inject(method = "blockChanged", at = @At("TAIL"))
    private void contraptionlights$recolorNeighbours(BlockGetter level, BlockPos pos,
                                                     BlockState oldState, BlockState newState,
                                                     int flags, CallbackInfo ci) {
        // Runs at TAIL, after the game has handled the change. A reach of zero or less means the
        // state swap does not affect colored light, so nothing more is done.
        int reach = ColorLightEngine.recoloredReach(oldState, newState);
        if (reach <= 0) {
            return;
        }
        ColorLightRefresh.around((LevelRenderer) (Object) this, pos, reach);
    }

    @Inject(method = "allChanged", at = @At("HEAD"))
    private void contraptionlights$resetColorOnReload(CallbackInfo ci) {
        // Runs on every full reload, whatever the feature state: the feature is refreshed first,
        // then the color cache is cleared.
        ColorLightFeature.refresh();
        ColorLightEngine.clear();
    }

    @Inject(method = "setLevel", at = @At("HEAD"))
    private void contraptionlights$resetColorOnLevel(@Nullable ClientLevel level,
                                                     CallbackInfo ci) {
        // level may be null. The engine's source and the pending refreshes are reset either way.
        ColorLightEngine.setSource(level);
        ColorLightRefresh.clear();
    }
}
