// Stand-in for LambDynamicLights' main class: only the members this project calls, plus the host's tick.
package dev.lambdaurora.lambdynlights;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;
import dev.lambdaurora.lambdynlights.engine.lookup.SpatialLookupEntityEntry;
import dev.lambdaurora.lambdynlights.engine.scheduler.ChunkRebuildScheduler;
import dev.lambdaurora.lambdynlights.engine.source.DeferredDynamicLightSource;
import dev.lambdaurora.lambdynlights.engine.source.EntityDynamicLightSource;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public final class LambDynLights implements DynamicLightBehaviorManager, DynamicLightsContext {
    /** 15 levels over a 7.75-block reach. */
    private static final double FALLOFF_RATIO = 15.0 / 7.75;

    private static final LambDynLights INSTANCE = new LambDynLights();

    /** Holds DeferredDynamicLightSource (behaviours) and EntityDynamicLightSource entries. */
    private final Set<Object> dynamicLightSources = ConcurrentHashMap.newKeySet();
    private final ChunkRebuildScheduler scheduler = new ChunkRebuildScheduler();

    public static LambDynLights get() {
        return INSTANCE;
    }

    @Override
    public DynamicLightBehaviorManager dynamicLightBehaviorManager() {
        return this;
    }

    public ChunkRebuildScheduler scheduler() {
        return this.scheduler;
    }

    @Override
    public void add(DynamicLightBehavior behavior) {
        this.dynamicLightSources.add(new DeferredDynamicLightSource(behavior));
    }

    @Override
    public boolean remove(DynamicLightBehavior behavior) {
        return this.dynamicLightSources.removeIf(s -> s instanceof DeferredDynamicLightSource d && d.behavior() == behavior);
    }

    public void addLightSource(EntityDynamicLightSource source) {
        this.dynamicLightSources.add(source);
    }

    public void removeLightSource(EntityDynamicLightSource source) {
        this.dynamicLightSources.remove(source);
    }

    /**
     * One client tick: drops removed behaviours and polls {@code hasChanged()} on the rest, scheduling a
     * rebuild of every section a changed behaviour's box touches.
     */
    public void updateAll() {
        for (Object source : this.dynamicLightSources) {
            if (!(source instanceof DeferredDynamicLightSource deferred)) {
                continue;
            }
            DynamicLightBehavior behavior = deferred.behavior();
            if (behavior.isRemoved()) {
                this.dynamicLightSources.remove(source);
                this.scheduleRebuild(behavior.getBoundingBox());
            } else if (behavior.hasChanged()) {
                this.scheduleRebuild(behavior.getBoundingBox());
            }
        }
    }

    private void scheduleRebuild(DynamicLightBehavior.BoundingBox box) {
        for (int sx = box.startX() >> 4; sx <= (box.endX() - 1) >> 4; sx++) {
            for (int sy = box.startY() >> 4; sy <= (box.endY() - 1) >> 4; sy++) {
                for (int sz = box.startZ() >> 4; sz <= (box.endZ() - 1) >> 4; sz++) {
                    this.scheduler.scheduleChunkRebuild(SectionPos.asLong(sx, sy, sz));
                }
            }
        }
    }

    @Override
    public double lightAtPos(BlockPos pos) {
        double best = 0.0;
        for (Object source : this.dynamicLightSources) {
            if (source instanceof DeferredDynamicLightSource deferred && !deferred.behavior().isRemoved()) {
                best = Math.max(best, deferred.behavior().lightAtPos(pos, FALLOFF_RATIO));
            }
        }
        return best;
    }

    /** The dynamic light at {@code pos}: the brightest of the behaviours and the entity sources. */
    public double getDynamicLightLevel(BlockPos pos) {
        double best = this.lightAtPos(pos);
        for (Object source : this.dynamicLightSources) {
            if (source instanceof EntityDynamicLightSource entity) {
                best = Math.max(best, new SpatialLookupEntityEntry(entity).getDynamicLightLevel(pos));
            }
        }
        return Math.min(best, 15.0);
    }
}
