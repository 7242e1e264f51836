// Stand-in for Minecraft's LevelChunkSection: the 16x16x16 block states of one section.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private final Map<BlockState, Integer> counts = new HashMap<>();
    private int nonAirCount;

    public LevelChunkSection() {
        BlockState air = Blocks.AIR.defaultBlockState();
        Arrays.fill(states, air);
        counts.put(air, states.length);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states[index(x, y, z)];
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int index = index(x, y, z);
        BlockState old = states[index];
        states[index] = state;
        counts.merge(old, -1, Integer::sum);
        counts.remove(old, 0);
        counts.merge(state, 1, Integer::sum);
        if (!old.isAir()) {
            nonAirCount--;
        }
        if (!state.isAir()) {
            nonAirCount++;
        }
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAirCount == 0;
    }

    /**
     * Exact here, since zero counts are dropped. Minecraft checks its palette, which can still
     * hold states no longer placed.
     */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (BlockState state : counts.keySet()) {
            if (predicate.test(state)) {
                return true;
            }
        }
        return false;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }
}
