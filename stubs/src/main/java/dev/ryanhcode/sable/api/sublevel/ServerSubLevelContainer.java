// Stand-in for Sable's ServerSubLevelContainer: the server level's sub-levels.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ServerSubLevelContainer extends SubLevelContainer<ServerSubLevel> {
    private final ServerLevel level;

    public ServerSubLevelContainer(ServerLevel level, ChunkPos origin, int plotChunks, int gridSide) {
        super(level, origin, plotChunks, gridSide);
        this.level = level;
    }

    @Override
    protected ServerSubLevel create(UUID id, ChunkPos minChunk, ChunkPos maxChunk) {
        return new ServerSubLevel(level, id, minChunk, maxChunk);
    }
}
