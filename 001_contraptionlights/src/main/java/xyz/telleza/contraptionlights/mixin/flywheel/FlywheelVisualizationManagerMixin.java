/*
 * At the start of each Flywheel frame, replays block light updates for sections queued by four
 * relight sources. These are the contraption world light manager's forced sections, taken only
 * while it is active, and the sub-level, color and host kinetic relights. Each source exposes a
 * generation counter and a pending set, and a set is walked only when its generation differs from
 * the one this manager last saw, so an unchanged set is not re-sent every frame. Every pending
 * section is passed to onLightUpdate as a BLOCK layer change.
 */
package xyz.telleza.contraptionlights.mixin.flywheel;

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
import xyz.telleza.contraptionlights.light.color.ColorKineticRelight;

@Mixin(VisualizationManagerImpl.class)
public abstract class FlywheelVisualizationManagerMixin {
    @Shadow
    public abstract void onLightUpdate(SectionPos sectionPos, LightLayer type);

    /**
     * These fields hold the last generation seen for each source, kept per manager instance.
     * Because they start at 0, a source whose generation is still 0 is never replayed.
     */
    @Unique
    private long contraptionlights$lastForcedGeneration;

    @Unique
    private long contraptionlights$lastSubGeneration;

    @Unique
    private long contraptionlights$lastHostGeneration;

    @Unique
    private long contraptionlights$lastColorGeneration;

    @Inject(method = "beginFrame", at = @At("HEAD"))
    private void contraptionlights$forceDynamicLightSections(final RenderContext context,
                                                             final CallbackInfo ci) {
        // While inactive, the forced generation is neither read nor recorded. A change made during
        // that time is therefore replayed on the first frame after the manager becomes active
        // again.
        if (ContraptionWorldLightManager.active()) {
            final long generation = ContraptionWorldLightManager.forcedGeneration();
            if (generation != this.contraptionlights$lastForcedGeneration) {
                this.contraptionlights$lastForcedGeneration = generation;
                final LongSet sections = ContraptionWorldLightManager.forcedSections();
                // Pending entries are packed section positions, unpacked by SectionPos.of.
                for (LongIterator it = sections.iterator(); it.hasNext(); ) {
                    this.onLightUpdate(SectionPos.of(it.nextLong()), LightLayer.BLOCK);
                }
            }
        }
        // Sources are replayed in a fixed order: forced, sub-level, color, host. A section present
        // in several sets receives one update per set in the same frame.
        final long subGeneration = SubLevelKineticRelight.generation();
        if (subGeneration != this.contraptionlights$lastSubGeneration) {
            this.contraptionlights$lastSubGeneration = subGeneration;
            final LongSet subSections = SubLevelKineticRelight.pending();
            for (LongIterator it = subSections.iterator(); it.hasNext(); ) {
                this.onLightUpdate(SectionPos.of(it.nextLong()), LightLayer.BLOCK);
            }
        }
        final long colorGeneration = ColorKineticRelight.generation();
        if (colorGeneration != this.contraptionlights$lastColorGeneration) {
            this.contraptionlights$lastColorGeneration = colorGeneration;
            final LongSet colorSections = ColorKineticRelight.pending();
            for (LongIterator it = colorSections.iterator(); it.hasNext(); ) {
                this.onLightUpdate(SectionPos.of(it.nextLong()), LightLayer.BLOCK);
            }
        }
        final long hostGeneration = HostKineticRelight.generation();
        if (hostGeneration != this.contraptionlights$lastHostGeneration) {
            this.contraptionlights$lastHostGeneration = hostGeneration;
            final LongSet hostSections = HostKineticRelight.pending();
            for (LongIterator it = hostSections.iterator(); it.hasNext(); ) {
                this.onLightUpdate(SectionPos.of(it.nextLong()), LightLayer.BLOCK);
            }
        }
    }
}
