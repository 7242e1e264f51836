package xyz.telleza.contraptionlights.light.color;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

class AnimatedLightmapTest {

    @BeforeAll
    static void start() {
        ColorTestWorld.start();
    }

    @AfterEach
    void restore() {
        ColorTestWorld.restore();
    }

    /** The alpha bytes of the first texels of the lightmap row, after the update writes it. */
    private static List<Integer> written(ClientLevel level, long time, NativeImage image) {
        level.setGameTime(time);
        AnimatedLightmap.write(image);
        List<Integer> alpha = new ArrayList<>();
        for (int x = 0; x < Math.min(4, image.getWidth()); x++) {
            int pixel = image.getPixelRGBA(x, AnimatedLightmap.ROW);
            assertEquals(0x123456, pixel & 0xFFFFFF);
            alpha.add(pixel >>> 24);
        }
        return alpha;
    }

    private static NativeImage lightmap(int width) {
        NativeImage image = new NativeImage(width, 16, false);
        for (int x = 0; x < width; x++) {
            image.setPixelRGBA(x, AnimatedLightmap.ROW, 0x123456);
        }
        return image;
    }

    @Test
    void cycleAdvancesWithGameTimeIntoTheLightmapRow() {
        ColorTestWorld.enable();
        ColorTestWorld.load("""
                {"values": [{"block": "minecraft:sea_lantern", "color": {"cycle": ["#FF0000", "#0000FF"], "period": 20}}]}""");
        ClientLevel level = ColorTestWorld.enter();
        NativeImage image = lightmap(16);
        assertEquals(List.of(255, 0, 0, 0), written(level, 0, image));
        assertEquals(List.of(0, 0, 255, 0), written(level, 10, image));
        assertEquals(List.of(255, 0, 255, 0), written(level, 25, image));
        // The row ends before the slot's last channel: what fits is written.
        assertEquals(List.of(0, 0), written(level, 10, lightmap(2)));

        // In the world the cycling emitter fills its slot's level, and the light it tags names the slot.
        ColorTestWorld.place(level, 0, 64, 0, Blocks.SEA_LANTERN);
        int cell = ColorLightEngine.cellAt(ColorLightEngine.scratch(), level, 2, 64, 0);
        assertEquals(0x000D0000, cell);
        int light = ColorLightFeature.tag(0xD0, level, new BlockPos(2, 64, 0));
        assertEquals(1, ColorLightPayload.slot(light));
        assertEquals(AnimatedLightColor.hue(1), ColorLightFeature.resolve(ColorLightPayload.taggedLevelsOf(light)));

        // With coloured light off the row is left alone.
        ContraptionLightsConfigs.client().enableColoredLight.set(false);
        ColorLightFeature.refresh();
        assertEquals(List.of(0, 0, 0, 0), written(level, 0, lightmap(16)));
    }
}
