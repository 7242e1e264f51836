// Stand-in for Sable's ServerSubLevel: a server sub-level and its plot.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ServerSubLevel extends SubLevel {
    public ServerSubLevel(ServerLevel level, UUID uniqueId, ChunkPos minChunk, ChunkPos maxChunk) {
        super(level, uniqueId);
        this.plot = new LevelPlot(this, minChunk, maxChunk);
    }
}
