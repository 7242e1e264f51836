/*
 * Runs after Flywheel collects each light section into the buffer at ptr. While the contraption
 * world light manager is active, that section's data is boosted first. The color fill pass then
 * runs for the same section whether or not the manager is active, so colour is applied on top of
 * any boost.
 */
package xyz.telleza.contraptionlights.mixin.flywheel;

import dev.engine_room.flywheel.backend.engine.LightDataCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.flywheel.FlywheelColorFill;
import xyz.telleza.contraptionlights.lamb.ContraptionWorldLightManager;

@Mixin(LightDataCollector.class)
public class FlywheelLightDataCollectorMixin {
    @Inject(method = "collectSection", at = @At("TAIL"))
    private void contraptionlights$addDynamicLight(final long ptr, final long section,
                                                   final CallbackInfo ci) {
        if (ContraptionWorldLightManager.active()) {
            ContraptionWorldLightManager.boostSection(ptr, section);
        }
        FlywheelColorFill.fill(ptr, section);
    }
}
