// Stand-in for LambDynamicLights' ChunkRebuildScheduler: only the members this project calls.
package dev.lambdaurora.lambdynlights.engine.scheduler;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

public class ChunkRebuildScheduler {
    private final LongSet scheduled = new LongOpenHashSet();

    /** {@code section} is a packed SectionPos. */
    public void scheduleChunkRebuild(long section) {
        this.scheduled.add(section);
    }

    /** The sections scheduled so far; the host clears it once it has rebuilt them. */
    public LongSet scheduled() {
        return this.scheduled;
    }
}
