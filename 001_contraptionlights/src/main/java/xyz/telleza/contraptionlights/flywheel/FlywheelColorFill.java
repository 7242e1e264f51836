package xyz.telleza.contraptionlights.flywheel;

import dev.engine_room.flywheel.backend.engine.LightStorage;

import net.minecraft.client.Minecraft;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.lwjgl.system.MemoryUtil;

import xyz.telleza.contraptionlights.light.color.ColorLightEngine;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;

/// Writes a section's coloured-light hues into the extended Flywheel light block. The section and the one-block
/// border around it form an 18x18x18 overlay; each of the 3x3x3 neighbouring sections fills its part of that overlay,
/// and only cells with a non-zero block light get a hue.
public final class FlywheelColorFill {
    /// The overlay extends one block past each edge of the 16x16x16 section.
    private static final int SPAN = 18;

    private FlywheelColorFill() {}

    /** Fills the colour block at {@code ptr} from the sections around {@code section}. */
    public static void fill(long ptr, long section) {
        // Without the extended size, the colour offset would point past the section's data.
        if (!FlywheelColorFormat.isExtended() || !ColorLightFeature.isEnabled()) return;

        BlockAndTintGetter level = Minecraft.getInstance().level;
        if (level == null) return;

        int sectionX = SectionPos.x(section);
        int sectionY = SectionPos.y(section);
        int sectionZ = SectionPos.z(section);
        // Section coordinate to block coordinate, e.g. section 2 starts at block 32.
        int originX = SectionPos.sectionToBlockCoord(sectionX);
        int originY = SectionPos.sectionToBlockCoord(sectionY);
        int originZ = SectionPos.sectionToBlockCoord(sectionZ);

        // The stock light block holds one byte per overlay cell; its low four bits are the block
        // light.
        long light = ptr + LightStorage.SOLID_SIZE_BYTES;
        long color = ptr + FlywheelColorFormat.colorStart();

        // A single scratch is reused for all 27 neighbouring sections.
        var scratch = ColorLightFeature.scratch();
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    var colors = ColorLightEngine.section(scratch, level, sectionX + dx, sectionY + dy, sectionZ + dz);
                    fillPart(light, color, scratch, colors, originX, originY, originZ, dx, dy, dz);
                }
            }
        }
    }

    private static void fillPart(
        long light,
        long color,
        ColorLightEngine.Scratch scratch,
        int[] colors,
        int originX,
        int originY,
        int originZ,
        int dx,
        int dy,
        int dz
    ) {
        // Block coordinates relative to the section run from -1 to 16; the overlay index shifts them by one.
        int minX = from(dx);
        int maxX = to(dx);

        for (int y = from(dy); y <= to(dy); y++) {
            for (int z = from(dz); z <= to(dz); z++) {
                // Example: (-1,-1,-1) maps to index 0, and (16,16,16) maps to 17 + 17*18 + 17*324
                // = 5831, the last cell.
                int destination = (z + 1) * SPAN + (y + 1) * SPAN * SPAN;
                for (int x = minX; x <= maxX; x++) {
                    int index = destination + (x + 1);
                    int level = MemoryUtil.memGetByte(light + index) & 0xF;
                    // Unlit cells are skipped, and their colour bytes are left as they were.
                    if (level == 0) continue;

                    int blockX = originX + x;
                    int blockY = originY + y;
                    int blockZ = originZ + z;
                    int cell = ColorLightEngine.cellIn(colors, blockX, blockY, blockZ);
                    int hue = ColorLightFeature.hueOfCell(scratch, cell, blockX, blockY, blockZ, level);
                    // A zero hue is not written either.
                    if (hue == 0) continue;

                    // Two bytes per cell; the hue is truncated to 16 bits.
                    MemoryUtil.memPutShort(color + index * (long) FlywheelColorFormat.COLOR_BYTES_PER_BLOCK, (short) hue);
                }
            }
        }
    }

    /**
     * For side -1 this gives only -1, for 0 the range 0..15, and for 1 only 16. A neighbour
     * therefore fills a slab one block thick, or a single corner cell.
     */
    private static int from(int side) {
        return side < 0 ? -1 : side == 0 ? 0 : 16;
    }

    private static int to(int side) {
        return side > 0 ? 16 : side == 0 ? 15 : -1;
    }
}
