/*
 * Checks what startup left behind once TestHost has started both mods on a client: both mod
 * containers, the client config and one of its defaults, the Sodium config, the two Veil light
 * types, Create's movement behaviour for light-emitting blocks, and the registered config screen.
 */
package xyz.telleza.contraptionlights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;

import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.create.LightBlockMovement;
import xyz.telleza.contraptionlights.veil.sublevel.SubLevelLightType;
import xyz.telleza.contraptionlights.veil.world.WorldLightType;

class StartTest {

    @BeforeAll
    static void start() {
        // The start runs at most once per test run, so every test class can call it.
        TestHost.start();
    }

    @Test
    void bothModsStartWithTheirConfigs() {
        assertTrue(ModLoader.MODS.containsKey("contraptionlights"));
        assertTrue(ModLoader.MODS.containsKey("contraptionlightsfixes"));
        // The main mod registers two configs, and the first of them is the client one.
        assertEquals(2, ModLoader.MODS.get("contraptionlights").getConfigs().size());
        assertEquals(ModConfig.Type.CLIENT, ModLoader.MODS.get("contraptionlights").getConfigs().get(0).getType());
        assertNotNull(ContraptionLightsConfigs.client());
        // World wall occlusion is on by default.
        assertTrue(ContraptionLightsConfigs.client().isWorldWallOcclusion());
        // Sodium is among the mods TestHost installs, so startup has to fill in its config.
        assertNotNull(ModLoader.sodiumConfig);
    }

    @Test
    void startRegistersLightTypesMovementProviderAndConfigScreen() {
        // Client with Veil and without Iris: both Veil light types are bound by RegisterEvent.
        assertNotNull(SubLevelLightType.get().rendererFactory());
        assertNotNull(WorldLightType.get().rendererFactory());

        // Common setup handed Create one provider that answers for lit blocks only.
        assertInstanceOf(LightBlockMovement.class, MovementBehaviour.REGISTRY.get(Blocks.LANTERN));
        // Glowstone has no block entity and still gets the behaviour, because it emits light.
        assertInstanceOf(LightBlockMovement.class, MovementBehaviour.REGISTRY.get(Blocks.GLOWSTONE));
        // A redstone block gives a signal but no light, so Create gets no behaviour for it.
        assertNull(MovementBehaviour.REGISTRY.get(Blocks.REDSTONE_BLOCK));

        ModContainer container = ModLoader.MODS.get("contraptionlights");
        // orElseThrow fails the test when no config screen factory is registered. The screen is
        // built with a null parent.
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        assertInstanceOf(ConfigurationScreen.class, factory.createScreen(container, null));
    }
}
