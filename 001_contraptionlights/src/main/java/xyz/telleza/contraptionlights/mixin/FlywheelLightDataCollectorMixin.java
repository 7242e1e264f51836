/*
 * Hooks Flywheel's per-section light collection so that contraption light is added on top of the
 * world light Flywheel has just gathered for that section.
 */
package xyz.telleza.contraptionlights.mixin;

import dev.engine_room.flywheel.backend.engine.LightDataCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.lamb.ContraptionWorldLightManager;

@Mixin(LightDataCollector.class)
public class FlywheelLightDataCollectorMixin {

    /**
     * Injected at TAIL so that boostSection sees the section data at ptr only after
     * collectSection's own body has written it.
     */
    @Inject(method = "collectSection", at = @At("TAIL"))
    private void contraptionlights$addDynamicLight(long ptr, long section, CallbackInfo ci) {
        if (!ContraptionWorldLightManager.active()) return;
        ContraptionWorldLightManager.boostSection(ptr, section);
    }
}
