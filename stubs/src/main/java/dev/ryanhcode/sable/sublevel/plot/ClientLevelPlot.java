// Stand-in for Sable's ClientLevelPlot: the plot of a client sub-level.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.world.level.ChunkPos;

public class ClientLevelPlot extends LevelPlot {
    public ClientLevelPlot(ClientSubLevel subLevel, ChunkPos minChunk, ChunkPos maxChunk) {
        super(subLevel, minChunk, maxChunk);
    }
}
