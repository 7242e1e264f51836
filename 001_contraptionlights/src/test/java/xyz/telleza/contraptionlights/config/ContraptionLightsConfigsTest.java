/*
 * Covers how config reloads reach runtime settings, how the client config's feature checks combine
 * mode, backend and toggles, and that every config path segment has an English name. A reload is
 * simulated by posting ModConfigEvent.Reloading on the mod's event bus for each config of one
 * type. Values are changed directly on ContraptionLightsClientConfig and restored in finally
 * blocks, with a final client reload so that the runtime flags match again.
 */
package xyz.telleza.contraptionlights.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.fixes.SableFixSettings;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;

class ContraptionLightsConfigsTest {

    private static ModContainer mod;

    @BeforeAll
    static void start() {
        TestHost.start();
        mod = ModLoader.MODS.get("contraptionlights");
    }

    /**
     * Posts one Reloading event for each config of the given type; if the mod has none of that
     * type, nothing is posted.
     */
    private static void reload(ModConfig.Type type) {
        for (ModConfig config : mod.getConfigs()) {
            if (config.getType() == type) mod.getEventBus().post(new ModConfigEvent.Reloading(config));
        }
    }

    @Test
    void reloadPushesSableFixesAndRefreshesColour() {
        ContraptionLightsClientConfig client = ContraptionLightsConfigs.client();
        try {
            client.fixSubLevelShading.set(false);
            client.fixSubLevelAmbientOcclusion.set(false);
            client.enableColoredLight.set(true);
            client.colorIntensity.set(1.5);
            // A reload of the other file does not reach the client hooks.
            boolean colourBefore = ColorLightFeature.isEnabled();
            reload(ModConfig.Type.SERVER);
            // Still true: the shading value set to false above has not been pushed, because only
            // the server file was reloaded.
            assertTrue(SableFixSettings.directionalShade);
            assertEquals(colourBefore, ColorLightFeature.isEnabled());

            // Captured so the client reload can be shown to raise the generation counter.
            int generation = ColorLightFeature.tuningGeneration();
            reload(ModConfig.Type.CLIENT);
            assertFalse(SableFixSettings.directionalShade);
            // Sky light stays on because only the shading and ambient occlusion values were
            // changed.
            assertTrue(SableFixSettings.skyLight);
            assertFalse(SableFixSettings.ambientOcclusion);
            assertTrue(ColorLightFeature.isEnabled());
            // The colour intensity of 1.5 set above arrives here as a float.
            assertEquals(1.5f, ColorLightFeature.intensity());
            assertTrue(ColorLightFeature.tuningGeneration() > generation);
        } finally {
            client.fixSubLevelShading.set(true);
            client.fixSubLevelAmbientOcclusion.set(true);
            client.enableColoredLight.set(false);
            client.colorIntensity.set(1.0);
            // Reloads after restoring, so SableFixSettings and ColorLightFeature return to their
            // starting state, as checked below.
            reload(ModConfig.Type.CLIENT);
        }
        assertTrue(SableFixSettings.directionalShade && SableFixSettings.ambientOcclusion);
        assertFalse(ColorLightFeature.isEnabled());
    }

    @Test
    void featureChecksFollowModeBackendAndToggle() {
        ContraptionLightsClientConfig client = ContraptionLightsConfigs.client();
        try {
            // With the starting values (LAMB mode, contraption dynamic light on), the Lamb and
            // external checks are on and the Veil check is off.
            assertTrue(client.isLambContraption() && client.isLambWorldToFlywheel() && client.isExternalToContraption());
            assertFalse(client.isVeilContraption());
            // Turning the toggle off disables the Lamb contraption check even though the mode is
            // still LAMB.
            client.enableContraptionDynamicLight.set(false);
            assertFalse(client.isLambContraption());

            // In VEIL, every Lamb and external check is off and the Veil checks are on.
            client.mode.set(LightingMode.VEIL);
            assertFalse(client.isLambSubLevel() || client.isExternalToContraption() || client.isExternalToSubLevel());
            assertTrue(client.isVeilSubLevel() && client.isVeilWorldToStructure());

            client.mode.set(LightingMode.OFF);
            assertFalse(client.isVeilSubLevel() || client.isLambSubLevel());
            // Sealing rooms does not depend on the mode.
            assertTrue(client.isSubLevelOcclusion());

            client.luminanceMultiplier.set(1.5);
            // LightTuning is refreshed before the read so the assertion sees the value just set.
            LightTuning.refresh();
            assertEquals(1.5, LightTuning.luminanceMultiplier());
        } finally {
            client.mode.set(LightingMode.LAMB);
            client.enableContraptionDynamicLight.set(true);
            client.luminanceMultiplier.set(1.0);
            LightTuning.refresh();
        }
    }

    @Test
    void everyValueAndSectionHasAReadableName() throws Exception {
        JsonObject lang;
        // The language file is read from the classpath as UTF-8. If the resource is missing, the
        // null stream makes InputStreamReader throw before any check runs.
        try (Reader reader = new InputStreamReader(
                getClass().getResourceAsStream("/assets/contraptionlights/lang/en_us.json"), StandardCharsets.UTF_8)) {
            lang = JsonParser.parseReader(reader).getAsJsonObject();
        }
        int names = 0;
        for (ModConfig config : mod.getConfigs()) {
            for (String path : config.getSpec().getPaths()) {
                // Each dotted segment is checked on its own, so section names need entries as well
                // as values: a path "a.b" checks keys contraptionlights.configuration.a and
                // contraptionlights.configuration.b. Shared sections are counted once per path.
                for (String name : path.split("\\.")) {
                    String key = "contraptionlights.configuration." + name;
                    assertTrue(lang.has(key) && !lang.get(key).getAsString().isBlank(), "no readable name for " + key);
                    names++;
                }
            }
        }
        // Requiring more than 30 names stops the test from passing with nothing checked, for
        // example if the specs expose no paths.
        assertTrue(names > 30, "names checked: " + names);
    }
}
