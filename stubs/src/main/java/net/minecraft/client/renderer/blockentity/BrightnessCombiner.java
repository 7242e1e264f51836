// Stand-in for Minecraft's BrightnessCombiner: combines the light of the two halves of a double block.
package net.minecraft.client.renderer.blockentity;

import it.unimi.dsi.fastutil.ints.Int2IntFunction;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BrightnessCombiner<S extends BlockEntity> {
    public Int2IntFunction acceptDouble(S first, S second) {
        return light -> {
            int here = LevelRenderer.getLightColor(first.getLevel(), first.getBlockPos());
            int there = LevelRenderer.getLightColor(second.getLevel(), second.getBlockPos());
            return LightTexture.pack(Math.max(LightTexture.block(here), LightTexture.block(there)),
                    Math.max(LightTexture.sky(here), LightTexture.sky(there)));
        };
    }
}
