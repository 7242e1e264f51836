/*
 * Carries the color payload bits of a lightmap through Sable's sub-level light scaling. With no
 * payload the value is scaled unchanged. Otherwise the value is reduced to its 0x80FF80FF bits
 * before scaling, and the payload is ORed back onto the scaled result.
 */
package xyz.telleza.contraptionlights.mixin.sable;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import org.spongepowered.asm.mixin.Mixin;

import xyz.telleza.contraptionlights.light.color.ColorLightPayload;

@Mixin(ClientSubLevel.class)
public abstract class SubLevelLightScaleMixin {
    @WrapMethod(method = "scaleLightColor(I)I")
    private int contraptionlights$keepColorPayload(final int lightmap,
                                                   final Operation<Integer> original) {
        final int payload = lightmap & ColorLightPayload.MASK;
        if (payload == 0) {
            return original.call(lightmap);
        }
        return original.call(lightmap & 0x80FF80FF) | payload;
    }
}
