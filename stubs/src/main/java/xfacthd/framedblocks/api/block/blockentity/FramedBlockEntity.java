// Stand-in for Framed Blocks' FramedBlockEntity: holds its camouflage and whether it glows, the light they give,
// and reads both from the data sent to the client.
package xfacthd.framedblocks.api.block.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.camo.CamoContainer;
import xfacthd.framedblocks.api.camo.CamoContainerHelper;
import xfacthd.framedblocks.api.camo.CamoContent;

public class FramedBlockEntity extends BlockEntity {
    private CamoContainer camo = new CamoContainer(null);
    private boolean glowing;

    public FramedBlockEntity() {
    }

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

    /** Framed Blocks' own override of the load hook, where the client light mixin injects. */
    @Override
    public void onLoad() {
        super.onLoad();
    }

    /** Takes the camouflage ("camo", none when absent) and the glowing flag ("glowing") from the packet's tag. */
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        camo = CamoContainerHelper.readFromDisk(tag.getCompound("camo"));
        glowing = tag.getBoolean("glowing");
    }

    /** The camouflage's emission; a glowing block gives at least glowstone's. */
    protected int getLightValue() {
        CamoContent content = camo.getContent();
        int light = content == null ? 0 : content.getLightEmission();
        return glowing ? Math.max(light, Blocks.GLOWSTONE.defaultBlockState().getLightEmission()) : light;
    }
}
