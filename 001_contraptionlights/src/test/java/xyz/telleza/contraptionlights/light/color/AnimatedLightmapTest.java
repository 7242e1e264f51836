package xyz.telleza.contraptionlights.light.color;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.NativeImage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.mixin.AppliedMixin;
import xyz.telleza.contraptionlights.mixin.color.ColoredLightmapUpdateMixin;

/**
 * Checks that the lightmap update writes the animated colour cycle into a reserved row of the
 * light texture's alpha, following game time. A LightTexture built with ColoredLightmapUpdateMixin
 * is compared against a plain one, so only alpha bytes may differ. The test then places a cycling
 * emitter and follows its light from the engine cell through the tagged light to the slot's hue,
 * and last turns coloured light off.
 */
class AnimatedLightmapTest {

    /** The game's lightmap with the update mixin merged in, and one without. */
    private static LightTexture lightTexture;
    private static final LightTexture PLAIN = new LightTexture();

    @BeforeAll
    static void start() throws Exception {
        ColorTestWorld.start();
        lightTexture = AppliedMixin.of(ColoredLightmapUpdateMixin.class, LightTexture.class).getDeclaredConstructor().newInstance();
        // Baseline drawn once; written compares each texel's RGB against it.
        PLAIN.updateLightTexture(0);
    }

    @AfterEach
    void restore() {
        ColorTestWorld.restore();
    }

    /** The alpha bytes of the first texels of the lightmap row, after the frame's lightmap update. */
    private static List<Integer> written(ClientLevel level, long time) throws Exception {
        level.setGameTime(time);
        lightTexture.updateLightTexture(0.5f);
        List<Integer> alpha = new ArrayList<>();
        for (int x = 0; x < 4; x++) {
            int pixel = pixels(lightTexture).getPixelRGBA(x, AnimatedLightmap.ROW);
            // The low 24 bits must match the plain lightmap: the mixin may change only alpha.
            assertEquals(pixels(PLAIN).getPixelRGBA(x, AnimatedLightmap.ROW) & 0xFFFFFF, pixel & 0xFFFFFF);
            alpha.add(pixel >>> 24);
        }
        return alpha;
    }

    private static NativeImage pixels(LightTexture texture) throws Exception {
        // lightPixels is private, so it is read by reflection.
        Field field = LightTexture.class.getDeclaredField("lightPixels");
        field.setAccessible(true);
        return (NativeImage) field.get(texture);
    }

    @Test
    void cycleAdvancesWithGameTimeIntoTheLightmapRow() throws Exception {
        ColorTestWorld.enable();
        ColorTestWorld.load("""
                {"values": [{"block": "minecraft:sea_lantern", "color": {"cycle": ["#FF0000", "#0000FF"], "period": 20}}]}""");
        ClientLevel level = ColorTestWorld.enter();
        // Period 20: tick 0 is the start of the cycle and tick 10 half a period on; tick 25 checks
        // a point past one full period.
        assertEquals(List.of(255, 0, 0, 255), written(level, 0));
        assertEquals(List.of(0, 0, 255, 255), written(level, 10));
        assertEquals(List.of(255, 0, 255, 255), written(level, 25));
        // The row ends before the slot's last channel: what fits is written.
        NativeImage narrow = new NativeImage(2, 1, false);
        level.setGameTime(0);
        AnimatedLightmap.write(narrow);
        assertEquals(255, narrow.getPixelRGBA(0, AnimatedLightmap.ROW) >>> 24);

        // In the world the cycling emitter fills its slot's level, and the light it tags names the slot.
        ColorTestWorld.place(level, 0, 64, 0, Blocks.SEA_LANTERN);
        // Two blocks from the sea lantern, whose light is 15, the level is 13, the same level
        // packed as 0xD0 in the tag call below.
        int cell = ColorLightEngine.cellAt(ColorLightEngine.scratch(), level, 2, 64, 0);
        assertEquals(0x000D0000, cell);
        int light = ColorLightFeature.tag(0xD0, level, new BlockPos(2, 64, 0));
        assertEquals(1, ColorLightPayload.slot(light));
        assertEquals(AnimatedLightColor.hue(1), ColorLightFeature.resolve(ColorLightPayload.taggedLevelsOf(light)));

        // With coloured light off the row is left alone.
        ContraptionLightsConfigs.client().enableColoredLight.set(false);
        // The setting change is followed by refresh, after which the row keeps the alpha the plain
        // update leaves.
        ColorLightFeature.refresh();
        assertEquals(List.of(255, 255, 255, 255), written(level, 0));
    }
}
