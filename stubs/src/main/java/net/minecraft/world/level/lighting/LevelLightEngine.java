// Stand-in for Minecraft's LevelLightEngine: stores the sky and block light values set for positions.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    private final StoredLayer blockLight = new StoredLayer();
    private final StoredLayer skyLight = new StoredLayer();

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.BLOCK ? blockLight : skyLight;
    }

    public void setLightValue(LightLayer layer, BlockPos pos, int value) {
        StoredLayer stored = layer == LightLayer.BLOCK ? blockLight : skyLight;
        if (value <= 0) {
            stored.values.remove(pos.asLong());
        } else {
            stored.values.put(pos.asLong(), (byte) Math.min(value, 15));
        }
    }

    /**
     * Empty here. Minecraft queues the position for relighting, while this engine only returns
     * values stored through setLightValue.
     */
    public void checkBlock(BlockPos pos) {
    }

    private static final class StoredLayer implements LayerLightEventListener {
        private final Long2ByteMap values = new Long2ByteOpenHashMap();

        @Override
        public int getLightValue(BlockPos pos) {
            return values.get(pos.asLong());
        }
    }
}
