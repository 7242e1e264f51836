/*
 * Checks that the mixin hook on Flywheel's LightDataCollector writes colour hues into the extended
 * section buffer. A ColorTestWorld maps glowstone to red, places glowstone, and sets a few block
 * light values. The extended format is switched on by reflection, and section (0,4,0) is collected
 * into a zeroed native buffer. The mixin handler is then invoked directly and individual 16-bit
 * hue words are read back. The buffer is freed in finally, and afterEach switches the format off
 * and restores the test world.
 */
package xyz.telleza.contraptionlights.flywheel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.engine_room.flywheel.backend.engine.LightDataCollector;
import dev.engine_room.flywheel.backend.engine.LightStorage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.color.ColorTestWorld;
import xyz.telleza.contraptionlights.mixin.flywheel.FlywheelLightDataCollectorMixin;

class FlywheelColorFillTest {

    @BeforeAll
    static void start() {
        ColorTestWorld.start();
    }

    @AfterEach
    void restore() throws Exception {
        setExtended(false);
        ColorTestWorld.restore();
    }

    /** The extended section size is set through Flywheel's LightStorage, which needs the mixin applied. */
    private static void setExtended(boolean extended) throws Exception {
        Field field = FlywheelColorFormat.class.getDeclaredField("extended");
        field.setAccessible(true);
        field.setBoolean(null, extended);
    }

    /** The colour word of a block relative to the section, overlay index (x+1) + (z+1)*18 + (y+1)*324. */
    private static int hue(long color, int x, int y, int z) {
        // The two-byte words are read unsigned. For block (2,1,8), the index is 3 + 9*18 + 2*324 =
        // 813, which is byte 1626 from the colour start.
        return MemoryUtil.memGetShort(color + 2L * ((x + 1) + (z + 1) * 18 + (y + 1) * 324)) & 0xFFFF;
    }

    @Test
    void collectedSectionGetsHuesWhereColouredLightIs() throws Exception {
        ColorTestWorld.enable();
        ColorTestWorld.load("{\"values\": [{\"block\": \"minecraft:glowstone\", \"color\": \"#FF0000\"}]}");
        ClientLevel level = ColorTestWorld.enter();
        ColorTestWorld.place(level, 0, 64, 8, Blocks.GLOWSTONE);
        // Section y 4 spans 64 to 79, so (2,65,8) sits at local y 1. Block (-1,64,8) lies one
        // block west of the section and lands in the overlay's border cells. Block (0,78,0) sits
        // at local y 14.
        level.getLightEngine().setLightValue(LightLayer.BLOCK, new BlockPos(2, 65, 8), 13);
        level.getLightEngine().setLightValue(LightLayer.BLOCK, new BlockPos(-1, 64, 8), 14);
        level.getLightEngine().setLightValue(LightLayer.BLOCK, new BlockPos(0, 78, 0), 10);
        setExtended(true);

        long section = SectionPos.asLong(0, 4, 0);
        // nmemCalloc zeroes the buffer, so every cell the handler does not write reads 0.
        long ptr = MemoryUtil.nmemCalloc(1, FlywheelColorFormat.colorStart() + FlywheelColorFormat.COLOR_SIZE_BYTES);
        try {
            new LightDataCollector(level).collectSection(ptr, section);
            Method handler = FlywheelLightDataCollectorMixin.class.getDeclaredMethod(
                    "contraptionlights$addDynamicLight", long.class, long.class, CallbackInfo.class);
            handler.setAccessible(true);
            // The handler runs with a new non-cancellable CallbackInfo named for collectSection,
            // which is the method it hooks.
            handler.invoke(new FlywheelLightDataCollectorMixin(), ptr, section, new CallbackInfo("collectSection", false));

            // The colour words start after the solid bits and 18*18*18 bytes, one light byte for
            // each cell of the 18-wide overlay.
            long color = ptr + LightStorage.SOLID_SIZE_BYTES + 18 * 18 * 18;
            // The red set as #FF0000 appears as 0xF00, with four bits per channel. The lit border
            // cell outside the section also gets it.
            assertEquals(0xF00, hue(color, 2, 1, 8));
            assertEquals(0xF00, hue(color, -1, 0, 8));
            // Coloured but without block light, and lit but out of the colour's reach: both stay 0.
            assertEquals(0, hue(color, 1, 0, 8));
            assertEquals(0, hue(color, 0, 14, 0));
        } finally {
            MemoryUtil.nmemFree(ptr);
        }
    }
}
