/*
 * Raises the block light that LevelRenderer reports for a world position to the dynamic light
 * sampled from SubLevelHostLightSnapshot, but only when the sample is brighter. The sky light bits
 * are left untouched.
 */
package xyz.telleza.contraptionlights.mixin.sable;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import xyz.telleza.contraptionlights.lamb.SubLevelHostLightSnapshot;

@Mixin(LevelRenderer.class)
public abstract class SubLevelHostLightMixin {
    @ModifyReturnValue(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;" +
            "Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I",
            at = @At("RETURN"))
    private static int contraptionlights$addRidingContraptionLight(final int lightmap,
                                                                   final BlockAndTintGetter level,
                                                                   final BlockState state,
                                                                   final BlockPos pos) {
        if (!SubLevelHostLightSnapshot.isActive()) {
            return lightmap;
        }
        final double dynamic =
                SubLevelHostLightSnapshot.sampleAt(pos.getX(), pos.getY(), pos.getZ());
        if (dynamic <= 0.0) {
            return lightmap;
        }
        final int currentBlock = LightTexture.block(lightmap);
        // Only a strictly brighter sample changes the result: a sample of 7.5 over block light 9
        // keeps the original, while the same sample over block light 5 replaces it.
        if (dynamic <= currentBlock) {
            return lightmap;
        }
        // The sample is scaled by 16 and the fraction is truncated, so 7.5 becomes 120 (0x78),
        // which reads back as block light 7 with a fractional part in the low bits.
        final int scaledBlock = (int) (dynamic * 16.0);
        // Clears bits 0 to 7, bit 15 and bits 16 to 19, keeping bits 8 to 14 and the sky bits from
        // 20 up, then writes the scaled value limited to its low 20 bits.
        return (lightmap & ~0x000F_80FF) | (scaledBlock & 0x000F_FFFF);
    }
}
