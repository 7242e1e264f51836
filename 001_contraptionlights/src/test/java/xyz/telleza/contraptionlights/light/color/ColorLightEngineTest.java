package xyz.telleza.contraptionlights.light.color;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.mixin.color.ColoredBlockLightMixin;

/**
 * Exercises the coloured block light field: how ColorLightEngine mixes emitters per cell, how
 * walls stop it, how the ColoredBlockLightMixin handler tags vanilla light with hue levels, and
 * how a build budget defers work. Each test starts in a fresh client level with red glowstone at
 * (0, 64, 0) and a blue sea lantern defined, and restore puts the settings back.
 */
class ColorLightEngineTest {

    private ClientLevel level;

    @BeforeAll
    static void start() {
        ColorTestWorld.start();
    }

    @BeforeEach
    void redAndBlue() {
        ColorTestWorld.enable();
        ColorTestWorld.load("""
                {"values": [
                  {"block": "minecraft:glowstone", "color": "#FF0000"},
                  {"block": "minecraft:sea_lantern", "color": "#0000FF"}
                ]}""");
        level = ColorTestWorld.enter();
        ColorTestWorld.place(level, 0, 64, 0, Blocks.GLOWSTONE);
    }

    @AfterEach
    void restore() {
        ColorTestWorld.restore();
    }

    /** LevelRenderer.getLightColor as the game returns it with ColoredBlockLightMixin applied. */
    private static int lightColor(BlockAndTintGetter level, BlockPos pos) throws ReflectiveOperationException {
        BlockState state = level.getBlockState(pos);
        // Calls the mixin's static handler by reflection on the vanilla result, as the injected
        // call would.
        Method handler = ColoredBlockLightMixin.class.getDeclaredMethod("contraptionlights$tagBlockLight",
                int.class, BlockAndTintGetter.class, BlockState.class, BlockPos.class);
        handler.setAccessible(true);
        return (int) handler.invoke(null, LevelRenderer.getLightColor(level, state, pos), level, state, pos);
    }

    @Test
    void twoEmittersMixBetweenThemAndAWallStopsThem() throws ReflectiveOperationException {
        ColorTestWorld.place(level, 8, 64, 0, Blocks.SEA_LANTERN);
        // A 31 by 31 redstone wall at x = -3, reaching fifteen blocks each way around the
        // emitters' row.
        for (int y = 49; y <= 79; y++) {
            for (int z = -15; z <= 15; z++) {
                ColorTestWorld.place(level, -3, y, z, Blocks.REDSTONE_BLOCK);
            }
        }
        BlockPos middle = new BlockPos(4, 64, 0);
        // The vanilla level is set by hand to 11, so the base light the handler tags is known.
        level.getLightEngine().setLightValue(LightLayer.BLOCK, middle, 11);

        // Four steps from each: level 11 of red plus level 11 of blue is magenta at level 11.
        assertEquals(0xBF0F, ColorLightEngine.cellAt(ColorLightEngine.scratch(), level, 4, 64, 0));
        int light = lightColor(level, middle);
        assertEquals(LightTexture.pack(11, 0), light & ColorLightPayload.BASE_MASK);
        assertEquals(0xF0F, ColorLightPayload.levelsOf(light));
        // Before the wall the near red wins over the far blue; behind it there is no colour at all.
        int front = ColorTestWorld.cellHue(level, -2, 64, 0);
        // At x = -2 red is two blocks off and blue ten: red stays full, blue is present but below
        // full.
        assertEquals(0xF00, front & 0xFF0);
        assertTrue((front & 0xF) > 0 && (front & 0xF) < 0xF, Integer.toHexString(front));
        assertEquals(0, ColorLightEngine.cellAt(ColorLightEngine.scratch(), level, -5, 64, 0));
        assertEquals(0, lightColor(level, new BlockPos(-5, 64, 0)));
        // A face takes the hue on its side, else the block's own.
        int frontHue = ColorLightFeature.hueAt(level, -2, 64, 0, 0);
        // The wall's east face looks onto x = -2 and takes its hue; the block at -2 faces the
        // solid wall westward, so it uses its own cell; the wall's west face sees the dark side.
        assertEquals(frontHue, ColorLightFeature.faceHue(level, new BlockPos(-3, 64, 0), Direction.EAST, 0));
        assertEquals(frontHue, ColorLightFeature.faceHue(level, new BlockPos(-2, 64, 0), Direction.WEST, 0));
        assertEquals(0, ColorLightFeature.faceHue(level, new BlockPos(-3, 64, 0), Direction.WEST, 0));
        // Another level has no field, and with the feature off nothing is tagged.
        assertEquals(0, ColorLightEngine.cellAt(ColorLightEngine.scratch(), new ClientLevel(), 4, 64, 0));
        // restore turns the feature off; the handler then returns the vanilla value untouched.
        ColorTestWorld.restore();
        assertEquals(LightTexture.pack(11, 0), lightColor(level, middle));
    }

    @Test
    void budgetedLookupsWaitForTheNextTickExceptInsideABake() {
        BlockPos at = new BlockPos(2, 64, 0);
        int light = LightTexture.pack(13, 0);
        ColorLightEngine.resetBuildBudget();
        // Sixteen builds in distinct far sections use up the budget before the real lookup.
        for (int section = 0; section < 16; section++) {
            ColorLightEngine.budgetedCellAt(ColorLightEngine.scratch(), level, 1000 + 16 * section, 64, 0);
        }
        // No budget left, so the light comes back untagged.
        assertEquals(light, ColorLightFeature.tag(light, level, at));
        ColorLightFeature.beginBake();
        // Inside a bake the section is built despite the budget; only the red glowstone is placed,
        // so only red shows.
        int baked = ColorLightFeature.tag(light, level, at);
        ColorLightFeature.endBake();
        assertEquals(0xF00, ColorLightPayload.levelsOf(baked));
        // Built once, the section is read without budget; another one waits for the reset.
        assertEquals(baked, ColorLightFeature.tag(light, level, at));
        ColorTestWorld.place(level, 200, 64, 0, Blocks.SEA_LANTERN);
        BlockPos far = new BlockPos(202, 64, 0);
        // (202, 64, 0) is in a section not yet built, and the budget is still spent.
        assertEquals(light, ColorLightFeature.tag(light, level, far));
        ColorLightEngine.resetBuildBudget();
        // After the reset that section builds and the sea lantern's blue appears.
        assertEquals(0x00F, ColorLightPayload.levelsOf(ColorLightFeature.tag(light, level, far)));
    }
}
