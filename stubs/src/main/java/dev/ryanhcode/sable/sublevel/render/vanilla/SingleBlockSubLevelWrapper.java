// Stand-in for Sable's SingleBlockSubLevelWrapper: answers light for a one-block sub-level from where it sits in the world.
package dev.ryanhcode.sable.sublevel.render.vanilla;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public class SingleBlockSubLevelWrapper {
    private final ClientSubLevel subLevel;
    private final BlockPos.MutableBlockPos globalPos = new BlockPos.MutableBlockPos();

    public SingleBlockSubLevelWrapper(ClientSubLevel subLevel) {
        this.subLevel = subLevel;
        updateGlobalPos();
    }

    public void updateGlobalPos() {
        BoundingBox3ic b = subLevel.getPlot().getBoundingBox();
        Vec3 world = subLevel.logicalPose().transformPosition(new Vec3(b.minX() + 0.5, b.minY() + 0.5, b.minZ() + 0.5));
        globalPos.set(Mth.floor(world.x), Mth.floor(world.y), Mth.floor(world.z));
    }

    public int getBrightness(LightLayer type, BlockPos pos) {
        return subLevel.getLevel().getBrightness(type, globalPos);
    }

    public int getRawBrightness(BlockPos pos, int darkening) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - darkening, getBrightness(LightLayer.BLOCK, pos));
    }
}
