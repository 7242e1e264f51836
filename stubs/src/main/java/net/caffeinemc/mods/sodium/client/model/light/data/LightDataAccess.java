// Stand-in for Sodium's LightDataAccess: only the members this project calls.
package net.caffeinemc.mods.sodium.client.model.light.data;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

/** Reads light from a level; a word holds the block light in bits 0-3 and the sky light in bits 4-7. */
public class LightDataAccess {
    private final BlockAndTintGetter level;

    public LightDataAccess(BlockAndTintGetter level) {
        this.level = level;
    }

    public BlockAndTintGetter getLevel() {
        return this.level;
    }

    public int get(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        return (this.level.getBrightness(LightLayer.BLOCK, pos) & 15)
                | ((this.level.getBrightness(LightLayer.SKY, pos) & 15) << 4);
    }

    public static int unpackBL(int word) {
        return word & 15;
    }

    public static int unpackSL(int word) {
        return (word >>> 4) & 15;
    }
}
