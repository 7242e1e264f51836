// Stand-in for Minecraft's ClientChunkCache: hands out the chunks stored in its client level.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /**
     * Ignores load; in Minecraft, load makes a missing chunk an empty chunk, not null.
     */
    public LevelChunk getChunk(int x, int z, boolean load) {
        return (LevelChunk) level.getChunk(x, z, ChunkStatus.FULL, false);
    }

    public void onLightUpdate(LightLayer layer, SectionPos pos) {
        Minecraft.getInstance().levelRenderer.setSectionDirty(pos.x(), pos.y(), pos.z());
    }
}
