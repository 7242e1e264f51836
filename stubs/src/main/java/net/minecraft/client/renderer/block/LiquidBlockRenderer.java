// Stand-in for Minecraft's LiquidBlockRenderer: only the liquid light lookup.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LiquidBlockRenderer {
    public int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        int here = LevelRenderer.getLightColor(level, pos);
        int above = LevelRenderer.getLightColor(level, pos.above());
        int hereBlock = here & 0xFF;
        int aboveBlock = above & 0xFF;
        int hereSky = here >> 16 & 0xFF;
        int aboveSky = above >> 16 & 0xFF;
        return Math.max(hereBlock, aboveBlock) | Math.max(hereSky, aboveSky) << 16;
    }
}
