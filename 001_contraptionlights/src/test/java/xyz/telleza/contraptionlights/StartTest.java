package xyz.telleza.contraptionlights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

class StartTest {

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    @Test
    void bothModsStartWithTheirConfigs() {
        assertTrue(ModLoader.MODS.containsKey("contraptionlights"));
        assertTrue(ModLoader.MODS.containsKey("contraptionlightsfixes"));
        assertEquals(2, ModLoader.MODS.get("contraptionlights").getConfigs().size());
        assertEquals(ModConfig.Type.CLIENT, ModLoader.MODS.get("contraptionlights").getConfigs().get(0).getType());
        assertNotNull(ContraptionLightsConfigs.client());
        assertTrue(ContraptionLightsConfigs.client().isWorldWallOcclusion());
        assertNotNull(ModLoader.sodiumConfig);
    }
}
