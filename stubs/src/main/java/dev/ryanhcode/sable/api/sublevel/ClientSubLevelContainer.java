// Stand-in for Sable's ClientSubLevelContainer: the client level's sub-levels.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

public class ClientSubLevelContainer extends SubLevelContainer<ClientSubLevel> {
    private final ClientLevel level;

    public ClientSubLevelContainer(ClientLevel level, ChunkPos origin, int plotChunks, int gridSide) {
        super(level, origin, plotChunks, gridSide);
        this.level = level;
    }

    @Override
    protected ClientSubLevel create(UUID id, ChunkPos minChunk, ChunkPos maxChunk) {
        return new ClientSubLevel(level, id, minChunk, maxChunk);
    }
}
