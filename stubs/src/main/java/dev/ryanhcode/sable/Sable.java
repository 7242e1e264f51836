// Stand-in for Sable's entry point: the helper that finds the sub-level an entity is on.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public final class Sable {
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    public static final class Helper {
        private final Map<Entity, SubLevel> tracking = Collections.synchronizedMap(new WeakHashMap<>());

        private Helper() {
        }

        public SubLevel getContaining(Entity entity) {
            SubLevelContainer<?> container = entity.level() == null ? null : SubLevelContainer.getContainer(entity.level());
            if (container == null) return null;
            LevelPlot plot = container.getPlot(new ChunkPos(entity.blockPosition()));
            return plot != null ? plot.getSubLevel() : null;
        }

        public SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
            return tracking.get(entity);
        }

        public void setTracking(Entity entity, SubLevel subLevel) {
            if (subLevel == null) tracking.remove(entity);
            else tracking.put(entity, subLevel);
        }
    }
}
