package xyz.telleza.contraptionlights.mixin.color;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;

/**
 * Tags the packed light vanilla computes for a block with the color at that block, so every caller of
 * getLightColor (liquids, double blocks, AO blends, block entity visuals) reads the payload.
 */
@Mixin(value = LevelRenderer.class, priority = 1500)
public abstract class ColoredBlockLightMixin {

    @ModifyReturnValue(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I",
            at = @At("RETURN"))
    private static int contraptionlights$tagBlockLight(int lightmap, BlockAndTintGetter level, BlockState state,
                                                       BlockPos pos) {
        return ColorLightFeature.tag(lightmap, level, pos);
    }
}
