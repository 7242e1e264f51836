// Stand-in for Offgrid's OffgridChunk: one chunk's off-grid cells, keyed by packed block position.
package dev.tazer.offgrid.world;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

public class OffgridChunk {
    private final Long2ObjectMap<Cell> cells = new Long2ObjectOpenHashMap<>();

    public Long2ObjectMap<Cell> getCells() {
        return cells;
    }
}
