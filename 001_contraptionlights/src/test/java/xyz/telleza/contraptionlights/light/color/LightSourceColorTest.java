/*
 * Checks the order LightSourceColor follows when colouring a light: a registered provider first,
 * then loaded definitions, then a warm default, with every light white when the feature is off. It
 * also checks that ContraptionLightsApi.lightColorChanged re-meshes only when a provider's answer
 * has moved. Before each case, red definitions for glowstone and shroomlight are loaded and a
 * fresh level is entered. The providers registered once in start answer only for that level and
 * pass everywhere else.
 */
package xyz.telleza.contraptionlights.light.color;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.api.ContraptionLightsApi;
import xyz.telleza.contraptionlights.api.LightColorProvider;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

class LightSourceColorTest {

    /** Providers cannot be removed, so they answer only in this test's level. */
    private static volatile ClientLevel providerLevel;
    /**
     * The colour the shroomlight provider reports, set per case and changed mid-case to signal a
     * new hue.
     */
    private static volatile int providerColour;

    /**
     * The level entered before each case, handed to the providers through providerLevel.
     */
    private ClientLevel level;

    @BeforeAll
    static void start() {
        ColorTestWorld.start();
        // A provider for shroomlight only, and a catch-all provider that throws for crying
        // obsidian. Both pass outside providerLevel, so they give no answer once providerLevel is
        // cleared or in any other level.
        ContraptionLightsApi.registerLightColor(Blocks.SHROOMLIGHT,
                (world, pos, state) -> world == providerLevel ? providerColour : LightColorProvider.PASS);
        ContraptionLightsApi.registerLightColor((world, pos, state) -> {
            if (world == providerLevel && state.is(Blocks.CRYING_OBSIDIAN)) {
                throw new IllegalStateException("a broken provider");
            }
            return LightColorProvider.PASS;
        });
    }

    @BeforeEach
    void enter() {
        ColorTestWorld.enable();
        ColorTestWorld.load("""
                {"values": [
                  {"block": "minecraft:glowstone", "color": "#FF0000"},
                  {"block": "minecraft:shroomlight", "color": "#FF0000"}
                ]}""");
        level = ColorTestWorld.enter();
        // Set after enter so the providers answer for this level alone.
        providerLevel = level;
    }

    @AfterEach
    void restore() {
        providerLevel = null;
        ColorTestWorld.restore();
    }

    @Test
    void withoutAProviderDefinitionsThenTheWarmDefault() {
        BlockPos pos = new BlockPos(0, 64, 0);
        assertArrayEquals(new float[] {1, 0, 0}, LightSourceColor.of(level, pos, ColorTestWorld.place(level, 0, 64, 0, Blocks.GLOWSTONE)));
        // A provider that throws is passed over, and with no definition and no model the warm default stands.
        BlockState obsidian = ColorTestWorld.place(level, 0, 64, 0, Blocks.CRYING_OBSIDIAN);
        // Crying obsidian has no definition, and its throwing provider is passed over rather than
        // failing the lookup, so TORCH_WARM applies.
        assertArrayEquals(LightSourceColor.TORCH_WARM, LightSourceColor.of(level, pos, obsidian));
        // Off, every light is white.
        ContraptionLightsConfigs.client().enableColoredLight.set(false);
        ColorLightFeature.refresh();
        // With the feature off, glowstone's red definition is no longer used.
        assertArrayEquals(LightSourceColor.WHITE, LightSourceColor.of(level, pos, Blocks.GLOWSTONE.defaultBlockState()));
    }

    @Test
    void providerOutranksDefinitionsAndItsChangeIsSignalled() {
        LevelRenderer renderer = Minecraft.getInstance().levelRenderer;
        BlockPos pos = new BlockPos(0, 64, 0);
        BlockState state = ColorTestWorld.place(level, 0, 64, 0, Blocks.SHROOMLIGHT);
        providerColour = 0x00FF00;
        // The provider's 0x00FF00 outranks the red definition, and in the cell two blocks away it
        // shows as RGB444 0x0F0.
        assertArrayEquals(new float[] {0, 1, 0}, LightSourceColor.of(level, pos, state));
        assertEquals(0x0F0, ColorTestWorld.cellHue(level, 2, 64, 0));
        // Without the level the provider is not asked, and the definition answers.
        assertEquals(0xF00, LightSourceColor.sourceHue(state));

        // The first signal sees green. After allChanged, a second signal with the same green
        // leaves section (0, 4, 0) clean. Only the switch to blue dirties that section and (-1, 3,
        // -1), and the cell then reads blue.
        ContraptionLightsApi.lightColorChanged(level, pos);
        renderer.allChanged();
        ContraptionLightsApi.lightColorChanged(level, pos);
        assertFalse(renderer.isSectionDirty(0, 4, 0));
        providerColour = 0x0000FF;
        ContraptionLightsApi.lightColorChanged(level, pos);
        assertTrue(renderer.isSectionDirty(0, 4, 0));
        assertTrue(renderer.isSectionDirty(-1, 3, -1));
        assertEquals(0x00F, ColorTestWorld.cellHue(level, 2, 64, 0));
    }
}
