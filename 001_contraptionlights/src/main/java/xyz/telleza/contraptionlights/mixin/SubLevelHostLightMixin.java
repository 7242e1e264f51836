/*
 * Post-processes LevelRenderer.getLightColor so that a position can take a brighter block light
 * from SubLevelHostLightSnapshot than the world gives it, while the sky-light bits pass through
 * unchanged.
 */
package xyz.telleza.contraptionlights.mixin;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.telleza.contraptionlights.lamb.SubLevelHostLightSnapshot;

@Mixin(LevelRenderer.class)
public abstract class SubLevelHostLightMixin {

    @Inject(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I", at = @At("RETURN"), cancellable = true)
    private static void contraptionlights$addRidingContraptionLight(BlockAndTintGetter level, BlockState state, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        if (!SubLevelHostLightSnapshot.isActive()) return;
        double dynamic = SubLevelHostLightSnapshot.sampleAt(pos.getX(), pos.getY(), pos.getZ());
        // A non-positive sample has nothing to add, so the returned value stands.
        if (dynamic <= 0.0D) return;

        int lightmap = cir.getReturnValueI();
        int currentBlock = LightTexture.block(lightmap);
        if (dynamic > currentBlock) {
            // Multiplying by 16 places the level in the block-light bits and keeps fractional
            // steps. For example, a sample of 12.5 over a current block level of 8 gives 200. The
            // mask keeps every bit above the low 20, where sky light sits.
            int scaledBlock = (int) (dynamic * 16.0D);
            cir.setReturnValue((lightmap & ~0xF_FFFF) | (scaledBlock & 0xF_FFFF));
        }
    }
}
