// Stand-in for Framed Blocks' FramedBlockEntity: holds its camouflage and whether it glows.
package xfacthd.framedblocks.api.block.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.camo.CamoContainer;

public class FramedBlockEntity extends BlockEntity {
    private CamoContainer camo = new CamoContainer(null);
    private boolean glowing;

    public FramedBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public CamoContainer getCamo() {
        return camo;
    }

    public void setCamo(CamoContainer camo) {
        this.camo = camo;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }
}
