// Stand-in for Create's CopycatBlockEntity: holds the material a copycat copies (air when empty).
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CopycatBlockEntity extends BlockEntity {
    /**
     * Empty means air here; Create's empty copycat holds its base block.
     */
    private BlockState material = Blocks.AIR.defaultBlockState();

    public CopycatBlockEntity() {
    }

    public CopycatBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public BlockState getMaterial() {
        return material;
    }

    public void setMaterial(BlockState material) {
        this.material = material;
    }
}
