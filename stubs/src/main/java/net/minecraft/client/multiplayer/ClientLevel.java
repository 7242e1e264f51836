// Stand-in for Minecraft's ClientLevel: a client-side level with its chunk cache.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel() {
        super(true);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public void onChunkLoaded(ChunkPos pos) {
    }
}
