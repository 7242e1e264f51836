// Stand-in for Framed Blocks' FramedDoubleBlockEntity: a Framed Block with a second camouflage.
package xfacthd.framedblocks.common.blockentity.doubled;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity;
import xfacthd.framedblocks.api.camo.CamoContainer;

/**
 * Here camoTwo is neither read from packets nor counted for light, unlike in Framed Blocks.
 */
public class FramedDoubleBlockEntity extends FramedBlockEntity {
    private CamoContainer camoTwo = new CamoContainer(null);

    public FramedDoubleBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public CamoContainer getCamoTwo() {
        return camoTwo;
    }

    public void setCamoTwo(CamoContainer camoTwo) {
        this.camoTwo = camoTwo;
    }
}
