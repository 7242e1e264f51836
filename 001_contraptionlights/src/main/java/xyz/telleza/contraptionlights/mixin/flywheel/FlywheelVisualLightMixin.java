/*
 * Wraps every LevelRenderer.getLightColor call made by a block entity visual's packed-light and
 * relight methods so that each lookup runs between ColorLightFeature.beginBake and endBake. The
 * wrapper calls the original lookup unchanged and returns its packed value, so only the
 * surrounding state differs.
 */
package xyz.telleza.contraptionlights.mixin.flywheel;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;

/**
 * Marks the light lookups of block entity visuals as a bake for color light.
 */
@Mixin(AbstractBlockEntityVisual.class)
public abstract class FlywheelVisualLightMixin {
    /**
     * Mixin requires exactly four matching call sites across these methods; any other count makes
     * the mixin fail to apply.
     */
    @WrapOperation(
            method = {
                    "computePackedLight()I",
                    "relight(Lnet/minecraft/core/BlockPos;[Ldev/engine_room/flywheel/lib/instance/FlatLit;)V",
                    "relight(Lnet/minecraft/core/BlockPos;Ljava/util/Iterator;)V",
                    "relight(Lnet/minecraft/core/BlockPos;Ljava/lang/Iterable;)V"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/LevelRenderer;getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;)I"
            ),
            require = 4,
            allow = 4
    )
    private int contraptionlights$bakedLight(
            BlockAndTintGetter level,
            BlockPos pos,
            Operation<Integer> original
    ) {
        ColorLightFeature.beginBake();
        // The finally block runs endBake even when the lookup throws, keeping each beginBake
        // paired with one endBake.
        try {
            return original.call(level, pos);
        } finally {
            ColorLightFeature.endBake();
        }
    }
}
