// Stand-in for Indigo's BlockRenderInfo: only the members this project calls.
package net.fabricmc.fabric.impl.client.indigo.renderer.render;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class BlockRenderInfo {
    public BlockAndTintGetter blockView;
    public BlockPos blockPos;
}
