// Stand-in for NeoForge's LevelChunkAuxiliaryLightManager: a chunk's auxiliary light, 0-15 per position.
package net.neoforged.neoforge.common.world;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class LevelChunkAuxiliaryLightManager implements AuxiliaryLightManager {
    private final LevelChunk owner;
    private final Map<BlockPos, Integer> lights = new HashMap<>();

    public LevelChunkAuxiliaryLightManager(LevelChunk owner) {
        this.owner = owner;
    }

    @Override
    public void setLightAt(BlockPos pos, int value) {
        int light = Math.max(0, Math.min(15, value));
        // The owner chunk is left untouched here, where NeoForge marks it as needing a save.
        if (light > 0) {
            lights.put(pos.immutable(), light);
        } else {
            lights.remove(pos);
        }
    }

    @Override
    public int getLightAt(BlockPos pos) {
        return lights.getOrDefault(pos, 0);
    }
}
