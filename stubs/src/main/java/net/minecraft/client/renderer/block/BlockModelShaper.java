// Stand-in for Minecraft's BlockModelShaper: the baked model of each block state.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private Map<BlockState, BakedModel> modelByStateCache = new HashMap<>();

    public BakedModel getBlockModel(BlockState state) {
        // An unknown state gives null here, whereas Minecraft falls back to the missing model.
        return modelByStateCache.get(state);
    }

    public void replaceCache(Map<BlockState, BakedModel> modelByStateCache) {
        this.modelByStateCache = modelByStateCache;
    }
}
