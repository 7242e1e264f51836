/*
 * Hooks Offgrid's ClientCells.refresh just before it calls LevelLightEngine.checkBlock. It reads
 * refresh's own level and position arguments through @Local(argsOnly = true) and passes them to
 * OffgridLight.cellLightChanged. The handler is static, matching the static target method.
 */
package xyz.telleza.contraptionlights.mixin.offgrid;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.OffgridLight;

/**
 * Notifies {@link OffgridLight} whenever Offgrid's cell refresh asks the light engine to re-check
 * a block.
 */
@Mixin(targets = "dev.tazer.offgrid.client.ClientCells", remap = false)
public abstract class OffgridClientCellsMixin {
    /**
     * With no ordinal given, the INVOKE point matches every checkBlock call inside refresh, so
     * this fires once per call.
     */
    @Inject(
            method = "refresh",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/lighting/LevelLightEngine;checkBlock(Lnet/minecraft/core/BlockPos;)V"),
            remap = false
    )
    private static void contraptionlights$cellLightChanged(CallbackInfo ci,
            @Local(argsOnly = true) ClientLevel level,
            @Local(argsOnly = true) BlockPos pos) {
        OffgridLight.cellLightChanged(level, pos);
    }
}
