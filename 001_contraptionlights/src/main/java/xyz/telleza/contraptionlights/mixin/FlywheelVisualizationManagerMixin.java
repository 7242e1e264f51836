/*
 * At the start of each Flywheel frame, replays block-light sections from three sources to Flywheel
 * as light updates. Each source exposes a generation counter and a set of packed section
 * positions. A source's sections are reported only when its generation differs from the last one
 * seen here, so an unchanged set is not re-sent every frame. The contraption source is consulted
 * only while ContraptionWorldLightManager is active. The sub-level and host sources are checked
 * every frame.
 */
package xyz.telleza.contraptionlights.mixin;

import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.lamb.ContraptionWorldLightManager;
import xyz.telleza.contraptionlights.lamb.HostKineticRelight;
import xyz.telleza.contraptionlights.lamb.SubLevelKineticRelight;

@Mixin(VisualizationManagerImpl.class)
public abstract class FlywheelVisualizationManagerMixin {

    @Shadow
    public abstract void onLightUpdate(SectionPos sectionPos, LightLayer type);

    /**
     * These fields hold the last generation replayed for each source. They start at 0, so a source
     * still at generation 0 is not replayed until its generation changes.
     */
    @Unique
    private long contraptionlights$lastForcedGeneration;
    @Unique
    private long contraptionlights$lastSubGeneration;
    @Unique
    private long contraptionlights$lastHostGeneration;

    @Inject(method = "beginFrame", at = @At("HEAD"))
    private void contraptionlights$forceDynamicLightSections(RenderContext ctx, CallbackInfo ci) {
        // While inactive, the stored generation is left as it is. On reactivation, the sections
        // are replayed only if the generation moved in the meantime.
        if (ContraptionWorldLightManager.active()) {
            long generation = ContraptionWorldLightManager.forcedGeneration();
            if (generation != contraptionlights$lastForcedGeneration) {
                contraptionlights$lastForcedGeneration = generation;
                LongSet sections = ContraptionWorldLightManager.forcedSections();
                for (LongIterator it = sections.iterator(); it.hasNext(); ) {
                    // Each long is unpacked with SectionPos.of and reported as a block-light
                    // change for that section.
                    onLightUpdate(SectionPos.of(it.nextLong()), LightLayer.BLOCK);
                }
            }
        }

        // Sub-level and host kinetic relights: whenever a lane's generation changes,
        // report its pending sections to Flywheel as block-light updates.
        long subGeneration = SubLevelKineticRelight.generation();
        if (subGeneration != contraptionlights$lastSubGeneration) {
            contraptionlights$lastSubGeneration = subGeneration;
            LongSet subSections = SubLevelKineticRelight.pending();
            for (LongIterator it = subSections.iterator(); it.hasNext(); ) {
                onLightUpdate(SectionPos.of(it.nextLong()), LightLayer.BLOCK);
            }
        }
        long hostGeneration = HostKineticRelight.generation();
        if (hostGeneration != contraptionlights$lastHostGeneration) {
            contraptionlights$lastHostGeneration = hostGeneration;
            LongSet hostSections = HostKineticRelight.pending();
            for (LongIterator it = hostSections.iterator(); it.hasNext(); ) {
                onLightUpdate(SectionPos.of(it.nextLong()), LightLayer.BLOCK);
            }
        }
    }
}
