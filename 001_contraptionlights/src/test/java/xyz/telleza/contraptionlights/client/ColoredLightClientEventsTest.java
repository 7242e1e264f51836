/*
 * Drives the client tick and the tag reload through the NeoForge event bus and checks what they do
 * to the coloured-light state. ColorTestWorld provides a client world with placed blocks and
 * undoes its changes after each test. Iris is added to the loading mod list for the whole class,
 * and its shader-pack flag is flipped through IrisApi.
 */
package xyz.telleza.contraptionlights.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.light.color.ColorLightEngine;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorTestWorld;
import xyz.telleza.contraptionlights.light.color.LightSourceColor;

class ColoredLightClientEventsTest {

    /** Iris is installed before the first tick asks for it: whether it is loaded is kept for the run. */
    @BeforeAll
    static void start() {
        ColorTestWorld.start();
        LoadingModList.add("iris", "1.8.0");
    }

    @AfterAll
    static void uninstallIris() {
        // Takes Iris back out of the loading mod list once this class is done.
        LoadingModList.remove("iris");
    }

    @AfterEach
    void restore() {
        // Undoes what the test set up through ColorTestWorld.
        ColorTestWorld.restore();
    }

    @Test
    void clientTickFollowsTheSettingRebuildsAndRenewsTheBuildBudget() {
        // Turned on, the tick would also switch Flywheel's light format through a mixin accessor, which
        // only the mixin runtime fills in; switching off takes the same path without it.
        ColorTestWorld.enable();
        ClientLevel level = ColorTestWorld.enter();
        // The glowstone sits in section (0, 4, 0), the same section as block (2, 64, 0) read
        // below.
        ColorTestWorld.place(level, 0, 64, 0, Blocks.GLOWSTONE);
        ContraptionLightsConfigs.client().enableColoredLight.set(false);
        // A section is marked dirty so the test can see the tick's rebuild clear the mark.
        Minecraft.getInstance().levelRenderer.setSectionDirty(5, 5, 5);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertFalse(ColorLightFeature.isEnabled());
        // The change rebuilt every section.
        assertFalse(Minecraft.getInstance().levelRenderer.isSectionDirty(5, 5, 5));

        // These are seventeen distinct uncached sections, section x 62 to 78. The first sixteen
        // lookups take the budget from 16 down to 0. The seventeenth reads 0, builds nothing and
        // leaves the budget at -1.
        for (int section = 0; section <= 16; section++) {
            ColorLightEngine.budgetedCellAt(ColorLightEngine.scratch(), level, 1000 + 16 * section, 64, 0);
        }
        // Section (0, 4, 0) is also uncached, and with the budget spent the lookup answers 0
        // despite the glowstone.
        assertEquals(0, ColorLightEngine.budgetedCellAt(ColorLightEngine.scratch(), level, 2, 64, 0));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // The tick sets the budget back to 16, so the same lookup now builds the section and reads
        // the glowstone's colour.
        assertNotEquals(0, ColorLightEngine.budgetedCellAt(ColorLightEngine.scratch(), level, 2, 64, 0));
    }

    @Test
    void shaderPackInUseKeepsColouredLightOff() {
        // Ticks run with colour configured off, as in the test above; the pack read on the tick gates it.
        IrisApi.getInstance().setShaderPackInUse(true);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        ColorTestWorld.enable();
        // While a shader pack is in use, enable() does not turn the feature on.
        assertFalse(ColorLightFeature.isEnabled());

        IrisApi.getInstance().setShaderPackInUse(false);
        // Colour is configured off again before this tick. Once the pack is gone, enable() does
        // turn the feature on.
        ContraptionLightsConfigs.client().enableColoredLight.set(false);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        ColorTestWorld.enable();
        assertTrue(ColorLightFeature.isEnabled());
    }

    @Test
    void tagsReloadDropsColoursCachedFromTheOldTags() {
        ColorTestWorld.enable();
        ColorTestWorld.load("""
                {"values": [{"block": "#colourtest:retagged", "color": "#00FF00"}]}""");
        BlockState magma = Blocks.MAGMA_BLOCK.defaultBlockState();
        // This first read caches the magma block's colour under the old tags.
        float[] before = LightSourceColor.of(magma);
        BuiltInRegistries.BLOCK.bindTag(TagKey.create(Registries.BLOCK,
                ResourceLocation.fromNamespaceAndPath("colourtest", "retagged")), Blocks.MAGMA_BLOCK);
        // Binding the tag alone changes nothing: the colour cached before the change is still
        // returned.
        assertArrayEquals(before, LightSourceColor.of(magma));
        // Any pending tuning change is consumed here, so the check below sees only the change the
        // reload raises.
        ColorLightFeature.consumeTuningChange();

        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
        // After the reload the magma block matches the retagged entry and reads pure green.
        assertArrayEquals(new float[] {0, 1, 0}, LightSourceColor.of(magma));
        assertTrue(ColorLightFeature.consumeTuningChange());
    }
}
