// Stand-in for Sable's LevelPlot: a sub-level's range of plot chunks and the bounds of the blocks placed in it.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelPlot {
    private final SubLevel subLevel;
    private final ChunkPos minChunk;
    private final ChunkPos maxChunk;
    private final BoundingBox3i boundingBox = new BoundingBox3i();

    public LevelPlot(SubLevel subLevel, ChunkPos minChunk, ChunkPos maxChunk) {
        this.subLevel = subLevel;
        this.minChunk = minChunk;
        this.maxChunk = maxChunk;
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    public BoundingBox3ic getBoundingBox() {
        return boundingBox;
    }

    public boolean contains(ChunkPos pos) {
        return pos.x >= minChunk.x && pos.x <= maxChunk.x && pos.z >= minChunk.z && pos.z <= maxChunk.z;
    }

    public void onBlockChange(BlockPos pos, BlockState state) {
        if (!contains(new ChunkPos(pos))) return;
        BoundingBox3i b = boundingBox;
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (!state.isAir()) {
            b.set(Math.min(b.minX(), x), Math.min(b.minY(), y), Math.min(b.minZ(), z),
                    Math.max(b.maxX(), x), Math.max(b.maxY(), y), Math.max(b.maxZ(), z));
        } else if (x == b.minX() || x == b.maxX() || y == b.minY() || y == b.maxY() || z == b.minZ() || z == b.maxZ()) {
            shrink();
        }
    }

    private void shrink() {
        Level level = subLevel.getLevel();
        BoundingBox3i b = boundingBox;
        BoundingBox3i fitted = new BoundingBox3i();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = b.minY(); y <= b.maxY(); y++) {
            for (int z = b.minZ(); z <= b.maxZ(); z++) {
                for (int x = b.minX(); x <= b.maxX(); x++) {
                    if (level.getBlockState(cursor.set(x, y, z)).isAir()) continue;
                    fitted.set(Math.min(fitted.minX(), x), Math.min(fitted.minY(), y), Math.min(fitted.minZ(), z),
                            Math.max(fitted.maxX(), x), Math.max(fitted.maxY(), y), Math.max(fitted.maxZ(), z));
                }
            }
        }
        b.set(fitted.minX(), fitted.minY(), fitted.minZ(), fitted.maxX(), fitted.maxY(), fitted.maxZ());
    }
}
