// Stand-in for Offgrid's ClientCells: applies a cell the server sent to the client level and relights its block.
package dev.tazer.offgrid.client;

import dev.tazer.offgrid.world.Cell;
import dev.tazer.offgrid.world.OffgridIndex;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public class ClientCells {

    /** Sets the cell at a position (null removes it), then has the light engine re-check the block. */
    public static void refresh(ClientLevel level, BlockPos pos, @Nullable Cell cell) {
        OffgridIndex.of(level).setCell(pos, cell);
        level.getLightEngine().checkBlock(pos);
    }
}
