// Stand-in for Framed Blocks' CamoContent: a camouflage block state and its light.
package xfacthd.framedblocks.api.camo;

import net.minecraft.world.level.block.state.BlockState;

public class CamoContent {
    private final BlockState state;

    public CamoContent(BlockState state) {
        this.state = state;
    }

    public int getLightEmission() {
        return state.getLightEmission();
    }

    public BlockState getAsBlockState() {
        return state;
    }
}
