// Stand-in for Minecraft's RandomSource: only the members this project calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    void setSeed(long seed);

    static RandomSource create(long seed) {
        return new Random(seed)::setSeed;
    }
}
