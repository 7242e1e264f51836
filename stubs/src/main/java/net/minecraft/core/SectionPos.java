// Stand-in for Minecraft's SectionPos: only the members this project calls.
package net.minecraft.core;

public class SectionPos {
    public static final int SECTION_EDGE_SIZE = 16;
    private static final int SECTION_BITS = 4;
    private static final int PACKED_XZ_BITS = 22;
    private static final int PACKED_Y_BITS = 20;
    private static final long XZ_MASK = (1L << PACKED_XZ_BITS) - 1;
    private static final long Y_MASK = (1L << PACKED_Y_BITS) - 1;
    private static final int Z_OFFSET = PACKED_Y_BITS;
    private static final int X_OFFSET = PACKED_Y_BITS + PACKED_XZ_BITS;

    private final int x;
    private final int y;
    private final int z;

    private SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SectionPos of(long packed) {
        return new SectionPos(x(packed), y(packed), z(packed));
    }

    public static int blockToSectionCoord(int coord) {
        return coord >> SECTION_BITS;
    }

    public static int sectionToBlockCoord(int coord) {
        return coord << SECTION_BITS;
    }

    public static long asLong(int x, int y, int z) {
        return ((x & XZ_MASK) << X_OFFSET) | ((z & XZ_MASK) << Z_OFFSET) | (y & Y_MASK);
    }

    public static int x(long packed) {
        return (int) (packed >> X_OFFSET);
    }

    public static int y(long packed) {
        return (int) (packed << (64 - PACKED_Y_BITS) >> (64 - PACKED_Y_BITS));
    }

    public static int z(long packed) {
        return (int) (packed << (64 - X_OFFSET) >> (64 - PACKED_XZ_BITS));
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public long asLong() {
        return asLong(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another SectionPos, while the game's SectionPos is a Vec3i and so equals
        // any Vec3i with the same coordinates.
        return o instanceof SectionPos other && x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        // The game's SectionPos prints its coordinates as named x, y and z fields instead.
        return "SectionPos[" + x + ", " + y + ", " + z + "]";
    }
}
