/*
 * Loads two colour-definition files through the mod's reload listener and checks how entries
 * resolve: block entries against tag entries, entries limited to one state, cycles that claim
 * animated slots, and entries that are skipped. Notices are drained before the load, so the single
 * skip notice read afterwards comes from this reload. An empty reload at the end shows that every
 * table is replaced.
 */
package xyz.telleza.contraptionlights.light.color;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.StatusNotices;

class LightColorDefinitionsTest {

    @BeforeAll
    static void start() {
        ColorTestWorld.start();
        // Both bindings use the same key, giving colourtest:glowing glowstone and shroomlight as
        // members. The tag entry can then be tried on a block with its own entry and on one
        // without.
        BuiltInRegistries.BLOCK.bindTag(TagKey.create(Registries.BLOCK,
                ResourceLocation.fromNamespaceAndPath("colourtest", "glowing")), Blocks.GLOWSTONE);
        BuiltInRegistries.BLOCK.bindTag(TagKey.create(Registries.BLOCK,
                ResourceLocation.fromNamespaceAndPath("colourtest", "glowing")), Blocks.SHROOMLIGHT);
    }

    @AfterEach
    void restore() {
        ColorTestWorld.restore();
    }

    @Test
    void reloadReadsBlocksTagsAndCyclesAndSkipsWrongEntries() {
        ColorTestWorld.enable();
        StatusNotices.drain();
        ColorTestWorld.load("""
                {"values": [
                  {"block": "minecraft:glowstone", "color": "#FF0000"},
                  {"block": "#colourtest:glowing", "color": "#00F", "priority": 5},
                  {"block": "minecraft:redstone_lamp", "color": "white", "state": {"lit": "true"}},
                  {"block": "minecraft:redstone_lamp", "color": "#FFF", "state": {"lit": "maybe"}},
                  {"block": "minecraft:sea_lantern", "color": {"cycle": ["#FF0000", "#0000FF"], "period": 20}},
                  {"block": "minecraft:no_such_block", "color": "#FFFFFF"}
                ]}""", """
                {"required_mods": ["not_installed"], "values": [{"block": "minecraft:shroomlight", "color": "#00FF00"}]}""");

        // A block entry beats a tag entry whatever the tag's priority; the tag reaches its other blocks.
        assertArrayEquals(new float[] {1, 0, 0}, LightColorDefinitions.resolve(Blocks.GLOWSTONE.defaultBlockState()).color());
        // Shroomlight gets blue from the tag, not green from the second file, because that file
        // requires a mod that is not installed.
        assertArrayEquals(new float[] {0, 0, 1}, LightColorDefinitions.resolve(Blocks.SHROOMLIGHT.defaultBlockState()).color());
        // sourceHue gives the same red in RGB444 form.
        assertEquals(0xF00, LightSourceColor.sourceHue(Blocks.GLOWSTONE.defaultBlockState()));
        // A state entry applies to that state only.
        BlockState lamp = Blocks.REDSTONE_LAMP.defaultBlockState();
        // The default lamp is unlit, so the lit-only entry does not match, and the entry whose lit
        // value is maybe was skipped.
        assertNull(LightColorDefinitions.resolve(lamp));
        assertArrayEquals(LightSourceColor.WHITE,
                LightColorDefinitions.resolve(lamp.setValue(BlockStateProperties.LIT, true)).color());
        // A cycle takes an animated slot, and the block's hue is that slot.
        assertEquals(1, LightColorDefinitions.resolveAnimated(Blocks.SEA_LANTERN.defaultBlockState()));
        // For a cycling block, sourceHue is its slot number, 1, rather than a colour.
        assertEquals(1, AnimatedLightColor.count());
        assertEquals(1, LightSourceColor.sourceHue(Blocks.SEA_LANTERN.defaultBlockState()));
        // The unknown block and the impossible state value are skipped and reported once.
        List<StatusNotices.Notice> notices = StatusNotices.drain();
        // The two skipped entries are the unknown block and the lit value maybe. The file dropped
        // for its required mod adds nothing to the count.
        assertEquals(1, notices.size());
        assertEquals("2 light colour entries were skipped. See the log for which file and block.", notices.get(0).text());

        // A reload replaces every table.
        ColorTestWorld.load();
        // Loading no files clears block entries and animated slots alike.
        assertNull(LightColorDefinitions.resolve(Blocks.GLOWSTONE.defaultBlockState()));
        assertEquals(0, AnimatedLightColor.count());
    }
}
