// Stand-in for Offgrid's OffgridIndex: a level's off-grid cells, grouped per chunk.
package dev.tazer.offgrid.world;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class OffgridIndex {
    private static final Map<Level, OffgridIndex> INDEXES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Long2ObjectMap<OffgridChunk> chunks = new Long2ObjectOpenHashMap<>();

    /** The level's index; a getter that is not a level has none. */
    public static @Nullable OffgridIndex of(BlockGetter getter) {
        return getter instanceof Level level ? INDEXES.computeIfAbsent(level, l -> new OffgridIndex()) : null;
    }

    public static @Nullable Cell cellAt(BlockGetter getter, BlockPos pos) {
        OffgridIndex index = of(getter);
        OffgridChunk chunk = index == null ? null : index.getChunk(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? null : chunk.getCells().get(pos.asLong());
    }

    /** The cells of a chunk, by packed chunk position; null until a cell is set in it. */
    public @Nullable OffgridChunk getChunk(long chunkPos) {
        return chunks.get(chunkPos);
    }

    /** Sets the cell at a block position; null removes it. */
    public void setCell(BlockPos pos, @Nullable Cell cell) {
        Long2ObjectMap<Cell> cells = chunks.computeIfAbsent(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4),
                k -> new OffgridChunk()).getCells();
        if (cell == null) {
            cells.remove(pos.asLong());
        } else {
            cells.put(pos.asLong(), cell);
        }
    }
}
