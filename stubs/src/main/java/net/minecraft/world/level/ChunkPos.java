// Stand-in for Minecraft's ChunkPos: a chunk column's x and z, packed into one long.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long asLong(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos other && x == other.x && z == other.z;
    }

    @Override
    public int hashCode() {
        // Hashes the packed long, unlike the game's own formula that mixes x and z.
        return Long.hashCode(asLong(x, z));
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
