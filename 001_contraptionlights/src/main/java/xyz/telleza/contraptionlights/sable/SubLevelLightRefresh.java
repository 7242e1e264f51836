package xyz.telleza.contraptionlights.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Records a block change inside a sub-level plot with the dirty tracker for the current side
 * ({@link SableDirtyTracker} on the client, {@link SableServerDirtyTracker} on the server).
 */
public final class SubLevelLightRefresh {

    private SubLevelLightRefresh() {}

    /**
     * Records the packed position with the tracker for this level's side. Does nothing if the
     * position is not in a sub-level plot.
     */
    public static void markChanged(Level level, BlockPos pos) {
        // Whole body guarded: if any Sable class or method is missing, a linkage failure must not
        // escape into the caller. Losing one change record is harmless.
        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) return;                 // no sub-levels in this dimension
            // The plot is looked up by the chunk that contains the block.
            LevelPlot plot = container.getPlot(new ChunkPos(pos));
            if (plot == null) return;                      // chunk isn't in a sub-level plot
            SubLevel subLevel = plot.getSubLevel();
            if (subLevel == null) return;

            if (level.isClientSide()) {
                // Packed with BlockPos.asLong. barriersChanged decodes the position with getX,
                // getY and getZ.
                SableDirtyTracker.recordChange(subLevel.getUniqueId(), pos.asLong());
            } else {
                SableServerDirtyTracker.recordChange(subLevel.getUniqueId(), pos.asLong());
            }
        } catch (Throwable ignored) { }
    }
}
