/*
 * Computes liquid light with a color payload by sampling the liquid's block and the block above
 * it. Each light value keeps its whole byte, and the color bits come from the source with more
 * block light.
 */
package xyz.telleza.contraptionlights.mixin.color;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.LiquidBlockRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Mixin;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightPayload;

@Mixin(value = LiquidBlockRenderer.class, priority = 1500)
public abstract class ColoredLiquidLightMixin {

    @WrapMethod(method = "getLightColor")
    private int contraptionlights$colorLiquidLight(BlockAndTintGetter level, BlockPos pos,
                                                   Operation<Integer> original) {
        if (!ColorLightFeature.isEnabled()) {
            return original.call(level, pos);
        }

        int here = LevelRenderer.getLightColor(level, pos);
        int above = LevelRenderer.getLightColor(level, pos.above());

        // Block light is the low byte of the lower 16-bit half and sky light the low byte of the
        // upper half, taken here without any higher bits.
        int hereBlock = here & 0xFF;
        int aboveBlock = above & 0xFF;
        int hereSky = (here >> 16) & 0xFF;
        int aboveSky = (above >> 16) & 0xFF;

        // The payload follows block light. With low bytes here = 0x40 and above = 0xF0, the color
        // comes from above, and ties keep here.
        int payload = (hereBlock >= aboveBlock ? here : above) & ColorLightPayload.MASK;
        // Block and sky light are each the larger of the two samples, chosen separately. The
        // result can therefore combine block light from one position and sky light from the other.
        return Math.max(hereBlock, aboveBlock)
                | (Math.max(hereSky, aboveSky) << 16)
                | payload;
    }
}
