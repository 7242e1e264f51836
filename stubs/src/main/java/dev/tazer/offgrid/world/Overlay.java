// Stand-in for Offgrid's Overlay: one block state placed in a cell.
package dev.tazer.offgrid.world;

import net.minecraft.world.level.block.state.BlockState;

public class Overlay {
    private final BlockState state;

    public Overlay(BlockState state) {
        this.state = state;
    }

    public BlockState getState() {
        return state;
    }
}
