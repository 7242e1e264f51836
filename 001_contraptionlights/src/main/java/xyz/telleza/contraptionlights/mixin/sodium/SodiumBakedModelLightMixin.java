package xyz.telleza.contraptionlights.mixin.sodium;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.caffeinemc.mods.sodium.client.render.immediate.model.BakedModelEncoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import xyz.telleza.contraptionlights.light.color.ColorLightPayload;

/**
 * When the second light argument of {@code mergeLighting} carries a colour
 * payload, merges the two light values through {@link ColorLightPayload} instead.
 */
@Mixin(BakedModelEncoder.class)
public abstract class SodiumBakedModelLightMixin {

    @ModifyReturnValue(
            method = "mergeLighting",
            at = @At("RETURN")
    )
    private static int contraptionlights$yieldToBakedLight(int result, @Local(argsOnly = true, ordinal = 0) int material, @Local(argsOnly = true, ordinal = 1) int baked) {
        // Without payload bits in the baked value, Sodium's own merge stands.
        if ((baked & ColorLightPayload.MASK) == 0) {
            return result;
        }

        // Sodium's result is discarded here. Note that the argument order is baked first, then
        // material.
        return ColorLightPayload.mergeBaked(baked, material);
    }

}
