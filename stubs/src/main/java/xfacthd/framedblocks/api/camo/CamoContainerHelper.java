// Stand-in for Framed Blocks' CamoContainerHelper: reads a camouflage saved as a block state under "state".
package xfacthd.framedblocks.api.camo;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;

public final class CamoContainerHelper {
    private CamoContainerHelper() {
    }

    public static CamoContainer readFromDisk(CompoundTag tag) {
        BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("state"));
        return new CamoContainer(state.isAir() ? null : new CamoContent(state));
    }
}
