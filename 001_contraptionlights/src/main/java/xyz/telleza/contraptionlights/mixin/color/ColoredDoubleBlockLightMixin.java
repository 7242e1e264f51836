/*
 * Adds a color payload to the combined light of double blocks, which are drawn with one light
 * value taken from two block entities. The game's combining lambda still produces the base value.
 * This hook keeps that value and ORs in the payload bits of whichever half has more block light.
 */
package xyz.telleza.contraptionlights.mixin.color;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.blockentity.BrightnessCombiner;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightPayload;

@Mixin(value = BrightnessCombiner.class, priority = 1500)
public abstract class ColoredDoubleBlockLightMixin {

    /**
     * With require = 0, startup goes on even if this synthetic lambda is not found, and the
     * double-block tag is then simply absent.
     */
    @ModifyReturnValue(method = "lambda$acceptDouble$0", at = @At("RETURN"), require = 0)
    private static int contraptionlights$tagDoubleBlockLight(int packed, BlockEntity first, BlockEntity second,
                                                             int light) {
        if (!ColorLightFeature.isEnabled() || first.getLevel() == null || second.getLevel() == null) {
            return packed;
        }
        int here = LevelRenderer.getLightColor(first.getLevel(), first.getBlockPos());
        int there = LevelRenderer.getLightColor(second.getLevel(), second.getBlockPos());
        // Ties go to the first block, so with block levels 9 and 9 the payload comes from first.
        int payload = LightTexture.block(here) >= LightTexture.block(there) ? here : there;
        return packed | (payload & ColorLightPayload.MASK);
    }
}
