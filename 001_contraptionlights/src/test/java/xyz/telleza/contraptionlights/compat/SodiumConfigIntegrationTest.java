/*
 * Exercises the Sodium options screen built for contraptionlights, taken from
 * ModLoader.sodiumConfig once TestHost has started. One test checks the page layout and that
 * option values and ContraptionLightsClientConfig stay bound in both directions. The other checks
 * which options are enabled under each lighting mode and toggle. Options are looked up by
 * ResourceLocation in the contraptionlights namespace, and each test restores what it changed in
 * finally, so the other tests see the starting values.
 */
package xyz.telleza.contraptionlights.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.config.ContraptionLightsClientConfig;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.config.LightingMode;
import xyz.telleza.contraptionlights.fixes.SableFixSettings;

class SodiumConfigIntegrationTest {

    private static ConfigBuilder sodium;

    @BeforeAll
    static void start() {
        TestHost.start();
        sodium = ModLoader.sodiumConfig;
    }

    @SuppressWarnings("unchecked")
    private static <V> OptionBuilder<V, ?> option(String path) {
        // The options map holds options of mixed value types, so the cast trusts the caller's V. A
        // wrong V fails only where the value is later used as that type.
        return (OptionBuilder<V, ?>) sodium.getOptions().get(ResourceLocation.fromNamespaceAndPath("contraptionlights", path));
    }

    @Test
    void fivePagesBoundToTheSettingsAndSavingAppliesSableFixes() {
        ModOptionsBuilder mod = sodium.getMods().get(0);
        assertEquals(List.of("General", "Light from structures", "Light onto structures", "Coloured light", "Iris fixes"),
                mod.getPages().stream().map(page -> page.getName().getString()).toList());
        // The option counts of all groups must add up to the registry size, so an option left off
        // the pages or listed twice changes the total.
        assertEquals(sodium.getOptions().size(), mod.getPages().stream()
                .flatMap(page -> page.getGroups().stream()).mapToInt(group -> group.getOptions().size()).sum());

        ContraptionLightsClientConfig client = ContraptionLightsConfigs.client();
        OptionBuilder<Integer, ?> brightness = option("luminance_multiplier");
        OptionBuilder<Boolean, ?> shading = option("fix_sublevel_shading");
        try {
            // The slider works in whole percent: 150 is stored as multiplier 1.5, and a stored
            // 1.234 reads back as 123.
            brightness.setValue(150);
            assertEquals(1.5, client.luminanceMultiplier.get());
            client.luminanceMultiplier.set(1.234);
            assertEquals(123, brightness.getValue());

            // Setting the option must reach SableFixSettings straight away, not only the config
            // value.
            shading.setValue(false);
            assertFalse(client.fixSubLevelShading.get());
            assertFalse(SableFixSettings.directionalShade);
        } finally {
            // Restored in finally. The assertion after the block shows that turning shading back
            // on sets directionalShade again.
            brightness.setValue(100);
            shading.setValue(true);
        }
        assertTrue(SableFixSettings.directionalShade);
    }

    @Test
    void optionsAreGreyedByModeColourToggleAndMissingFixes() {
        OptionBuilder<LightingMode, ?> mode = option("mode");
        OptionBuilder<Boolean, ?> coloured = option("colored_light");
        // One state object is reused, and isEnabled gives a different answer after each setValue,
        // so it is worked out from the current values on every call.
        ConfigState state = sodium.getState();
        try {
            // OFF greys both the brightness and the contraption options. VEIL enables brightness
            // and the Veil world option but not update_interval, and LAMB swaps the two.
            mode.setValue(LightingMode.OFF);
            assertFalse(option("luminance_multiplier").isEnabled(state));
            assertFalse(option("light_contraptions").isEnabled(state));
            mode.setValue(LightingMode.VEIL);
            assertTrue(option("luminance_multiplier").isEnabled(state));
            assertFalse(option("update_interval").isEnabled(state));
            assertTrue(option("world_to_structure_veil").isEnabled(state));
            mode.setValue(LightingMode.LAMB);
            assertTrue(option("update_interval").isEnabled(state));
            assertTrue(option("world_to_flywheel_lamb").isEnabled(state));
            assertFalse(option("world_to_structure_veil").isEnabled(state));

            // Colour intensity stays grey until coloured light is switched on.
            assertFalse(option("color_intensity").isEnabled(state));
            coloured.setValue(true);
            assertTrue(option("color_intensity").isEnabled(state));
            // Without Iris the sub-level fixes cannot work, so they stay grey.
            assertFalse(option("fix_sublevel_skylight").isEnabled(state));
        } finally {
            // Puts back LAMB with coloured light off, so later tests see those values.
            mode.setValue(LightingMode.LAMB);
            coloured.setValue(false);
        }
    }
}
