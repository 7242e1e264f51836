/*
 * Checks how coloured light rides in a lightmap word: the payload packed into free bits beside the
 * vanilla block and sky levels, how it merges with baked light, the level and cell conversions of
 * LightColorMath, and how ColorLightFeature tags, resolves and blends static and animated hues.
 * The host starts once, and every case restores the config, world and definitions afterwards, so a
 * case that enables the feature or loads definitions leaves nothing behind for the next.
 */
package xyz.telleza.contraptionlights.light.color;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.renderer.LightTexture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ColorLightPayloadTest {

    @BeforeAll
    static void start() {
        ColorTestWorld.start();
    }

    @AfterEach
    void restore() {
        ColorTestWorld.restore();
    }

    @Test
    void payloadUsesOnlyTheFreeBitsAndReadsBack() {
        // Tagged levels span 14 bits, a 12-bit RGB444 hue plus the slot bits read by shifting
        // right by 12. Every value up to 0x3FFF must survive packing, even with both vanilla light
        // nibbles set to 15 around it.
        for (int tagged = 0; tagged <= 0x3FFF; tagged++) {
            int payload = ColorLightPayload.fromLevels(tagged);
            assertEquals(0, payload & ~ColorLightPayload.MASK);
            assertEquals(tagged, ColorLightPayload.taggedLevelsOf(payload | LightTexture.pack(15, 15)));
        }
    }

    @Test
    void bakedLightTakesTheBrighterLevelsAndDropsTheColourWhenAtLeastAsBright() {
        int world = LightTexture.pack(10, 5) | ColorLightPayload.fromLevels(0xF00);
        // Baked light of zero leaves the world word untouched, colour included. A brighter baked
        // block level (15 over 10) replaces it and drops the colour, and so does an equal one
        // (10). A brighter sky level alone (12 over 5) keeps block level 10 and the red hue.
        assertEquals(world, ColorLightPayload.mergeBaked(world, 0));
        assertEquals(LightTexture.pack(15, 5), ColorLightPayload.mergeBaked(world, LightTexture.pack(15, 0)));
        assertEquals(LightTexture.pack(10, 5), ColorLightPayload.mergeBaked(world, LightTexture.pack(10, 0)));
        assertEquals(LightTexture.pack(10, 12) | ColorLightPayload.fromLevels(0xF00),
                ColorLightPayload.mergeBaked(world, LightTexture.pack(4, 12)));
    }

    @Test
    void levelsAndCellsRoundTrip() {
        for (int level = 0; level <= 15; level++) {
            // levelOf inverts brightness for every level from 0 to 15, so a level converts to a
            // brightness and back unchanged.
            assertEquals(level, LightColorMath.levelOf(LightColorMath.brightness(level)));
        }
        // Red and blue at level 8 each add to magenta at level 8; read back, the cell gives the same light.
        float[] sum = new float[3];
        LightColorMath.addTint(sum, 0xF00, LightColorMath.brightness(8));
        LightColorMath.addTint(sum, 0x00F, LightColorMath.brightness(8));
        // The expected cell holds level 8 above the 12 hue bits, which carry magenta. An all-zero
        // sum gives cell 0.
        int cell = LightColorMath.toCell(sum, 0);
        assertEquals(0x8F0F, cell);
        float[] back = new float[3];
        LightColorMath.addCell(back, cell);
        assertEquals(sum[0], back[0], 1e-6);
        // Only red and blue were added, so green reads back as exactly zero.
        assertEquals(0, back[1]);
        assertEquals(0, LightColorMath.toCell(new float[3], 0));
    }

    @Test
    void taggedHuesCarryStaticAndAnimatedSharesThroughCornerBlends() {
        ColorTestWorld.enable();
        ColorTestWorld.load("""
                {"values": [
                  {"block": "minecraft:glowstone", "color": {"cycle": ["#FF0000"]}},
                  {"block": "minecraft:sea_lantern", "color": {"cycle": ["#0000FF"]}}
                ]}""");
        float[] none = new float[3];
        float[] green = {0, 1, 0};
        // tagged takes a static RGB share and the shares of animated slots 1 and 2. Pure static
        // green gives hue 0x0F0, and a full slot-1 share gives 0x1000, which resolve maps to slot
        // 1's red cycle colour.
        assertEquals(0x0F0, ColorLightFeature.tagged(green, 0, 0));
        assertEquals(0x1000, ColorLightFeature.tagged(none, 1, 0));
        assertEquals(0xF00, ColorLightFeature.resolve(0x1000));
        // Half static green, half slot 1 (red): yellow. Both slots alone, equally: magenta.
        assertEquals(0xFF0, ColorLightFeature.resolve(ColorLightFeature.tagged(new float[] {0, 0.5f, 0}, 0.5f, 0)));
        int pair = ColorLightFeature.tagged(none, 0.5f, 0.5f);
        // Equal shares of both slots are tagged as slot value 3, which resolve turns into red plus
        // blue.
        assertEquals(3, pair >> 12);
        assertEquals(0xF0F, ColorLightFeature.resolve(pair));

        // Unlit corners take the last corner's light: one red corner against three blue ones.
        int red = LightTexture.pack(15, 0) | ColorLightPayload.fromLevels(0xF00);
        int blue = LightTexture.pack(15, 0) | ColorLightPayload.fromLevels(0x00F);
        int blended = ColorLightFeature.blendCorner(LightTexture.pack(15, 0), red, 0, 0, blue);
        assertEquals(LightTexture.pack(15, 0), blended & ColorLightPayload.BASE_MASK);
        assertEquals(0x90F, ColorLightPayload.taggedLevelsOf(blended));
        // Animated corners blend into a slot pair.
        int slot1 = LightTexture.pack(15, 0) | ColorLightPayload.fromLevels(0x1000);
        int slot2 = LightTexture.pack(15, 0) | ColorLightPayload.fromLevels(0x2000);
        // Two slot-1 corners and two slot-2 corners blend to the pair value 3.
        assertEquals(3, ColorLightPayload.slot(ColorLightFeature.blendCorner(0, slot1, slot1, slot2, slot2)));

        ColorTestWorld.restore();
        // Once restore has turned the feature off, blendCorner returns only the first argument's
        // base light, with no payload.
        assertEquals(LightTexture.pack(15, 0), ColorLightFeature.blendCorner(LightTexture.pack(15, 0), red, 0, 0, blue));
    }
}
