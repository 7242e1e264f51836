// Stand-in for Flywheel's LightStorage: the layout of one section's light data (solid bits, then one light byte per cell).
package dev.engine_room.flywheel.backend.engine;

public class LightStorage {
    private static final int BLOCKS_PER_SECTION = 18 * 18 * 18;
    public static final int SOLID_SIZE_BYTES = (BLOCKS_PER_SECTION + Integer.SIZE - 1) / Integer.SIZE * Integer.BYTES;
    private static final int LIGHT_SIZE_BYTES = BLOCKS_PER_SECTION;
    private static int SECTION_SIZE_BYTES = SOLID_SIZE_BYTES + LIGHT_SIZE_BYTES;
}
