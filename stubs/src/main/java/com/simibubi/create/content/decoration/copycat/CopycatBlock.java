// Stand-in for Create's CopycatBlock: a block that takes on the look and light of the material it holds.
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class CopycatBlock extends Block {
    public CopycatBlock() {
    }

    public CopycatBlock(Properties properties) {
        super(properties);
    }

    public static BlockState getMaterial(BlockGetter reader, BlockPos targetPos) {
        return reader.getBlockEntity(targetPos) instanceof CopycatBlockEntity copycat
                ? copycat.getMaterial() : Blocks.AIR.defaultBlockState();
    }
}
