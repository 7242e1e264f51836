/*
 * Hooks the return of LambDynamicLights' per-entity lookup. Each dynamic light level it computes
 * for a block position is handed to LdlEntityOcclusion, along with the entry itself. Whatever
 * LdlEntityOcclusion returns replaces the original level. @Pseudo lets the mixin load even when
 * the target class is absent.
 */
package xyz.telleza.contraptionlights.mixin.lamb;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

import xyz.telleza.contraptionlights.lamb.LdlEntityOcclusion;

/**
 * Passes the dynamic light level an entity lookup entry yields for a block through
 * {@link LdlEntityOcclusion}.
 */
@Pseudo
@Mixin(targets = "dev.lambdaurora.lambdynlights.engine.lookup.SpatialLookupEntityEntry", remap = false)
public abstract class LdlEntityOcclusionMixin {
    @ModifyReturnValue(
            method = "getDynamicLightLevel(Lnet/minecraft/core/BlockPos;)D",
            at = @At("RETURN")
    )
    private double contraptionlights$occlude(double original, BlockPos pos) {
        return LdlEntityOcclusion.occlude(this, original, pos);
    }
}
