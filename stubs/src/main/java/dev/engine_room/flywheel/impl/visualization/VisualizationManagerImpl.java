// Stand-in for Flywheel's VisualizationManagerImpl: collects light-updated sections until the next frame begins.
package dev.engine_room.flywheel.impl.visualization;

import dev.engine_room.flywheel.api.backend.RenderContext;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

public class VisualizationManagerImpl {
    private final LongSet lightUpdatedSections = new LongOpenHashSet();

    public void onLightUpdate(SectionPos sectionPos, LightLayer type) {
        lightUpdatedSections.add(sectionPos.asLong());
    }

    /**
     * Only empties the set; Flywheel's beginFrame also runs frame updates.
     */
    public void beginFrame(RenderContext context) {
        lightUpdatedSections.clear();
    }
}
