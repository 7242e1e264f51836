/*
 * Checks WorldVeilLighting, which turns light-emitting blocks in the world near a tracked
 * contraption into WorldLightData lights while Veil mode is on. The first client tick scans the
 * area around the entity. Later ticks rescan only every tenth tick, and a tick with the
 * world-to-structure option off frees the lights. cleanUp removes the entity from the tracker,
 * drops the lights and restores the mode, because the config and the light list are shared.
 */
package xyz.telleza.contraptionlights.veil.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import foundry.veil.api.client.render.VeilRenderSystem;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.config.LightingMode;
import xyz.telleza.contraptionlights.lamb.ContraptionLightTracker;

class WorldVeilLightingTest {

    /**
     * One entity per test instance, so cleanUp can always remove it from the tracker even if the
     * test fails before it joins.
     */
    private final AbstractContraptionEntity entity = new AbstractContraptionEntity();

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    @AfterEach
    void cleanUp() {
        ContraptionLightTracker.onEntityLeave(entity);
        WorldVeilLighting.clear();
        ContraptionLightsConfigs.client().mode.set(LightingMode.LAMB);
    }

    /**
     * Keeps only this feature's lights from the renderer's shared list.
     */
    private static List<WorldLightData> worldLights() {
        return VeilRenderSystem.renderer().getLightRenderer().getLights().stream()
                .map(handle -> handle.getLightData())
                .filter(WorldLightData.class::isInstance).map(WorldLightData.class::cast).toList();
    }

    @Test
    void worldEmittersAroundAContraptionBecomeLights() {
        ContraptionLightsConfigs.client().mode.set(LightingMode.VEIL);
        ClientLevel level = new ClientLevel();
        BlockPos near = new BlockPos(12, 64, -3);
        level.setBlock(near, Blocks.GLOWSTONE.defaultBlockState(), 3);
        // The torch is 13 blocks away on both x and z, about 18 blocks in a straight line, yet it
        // still counts, so the reach is checked along each axis.
        level.setBlock(new BlockPos(-3, 66, -18), Blocks.TORCH.defaultBlockState(), 3);
        // Past the 14-block reach around the contraption.
        level.setBlock(new BlockPos(25, 64, -5), Blocks.GLOWSTONE.defaultBlockState(), 3);
        entity.setPos(10, 64, -5);
        entity.setContraption(new Contraption());
        ContraptionLightTracker.onEntityJoin(entity);

        WorldVeilLighting.onClientTick(level);
        List<WorldLightData> lights = worldLights();
        // Only two lights are made: the glowstone 15 blocks away on x is out of reach.
        assertEquals(2, lights.size());
        WorldLightData glow = lights.stream().filter(l -> l.getPosition().x == 12.5).findFirst().orElseThrow();
        assertEquals(64.5, glow.getPosition().y);
        assertEquals(-2.5, glow.getPosition().z);
        // Glowstone (light level 15) gets radius 16 and full brightness, while the torch (level
        // 14) gets radius 15 and brightness 14/15.
        assertEquals(16f, glow.getRadius());
        assertEquals(1f, glow.getBrightness());
        WorldLightData torch = lights.stream().filter(l -> l.getPosition().x == -2.5).findFirst().orElseThrow();
        assertEquals(15f, torch.getRadius());
        assertEquals(14f / 15f, torch.getBrightness(), 1e-6);

        // A removed emitter goes at the next rescan, ten ticks on.
        level.setBlock(near, Blocks.AIR.defaultBlockState(), 3);
        // The removal is not seen on the nine ticks after the first scan, but it is seen on the
        // tenth.
        for (int tick = 0; tick < 9; tick++) {
            WorldVeilLighting.onClientTick(level);
        }
        assertEquals(2, worldLights().size());
        WorldVeilLighting.onClientTick(level);
        assertEquals(List.of(torch), worldLights());

        // Turning the option off frees the rest.
        ContraptionLightsConfigs.client().enableWorldToStructureVeilLight.set(false);
        // The option is switched back on before the assertion, which shows the lights were already
        // freed during the tick that saw it off.
        WorldVeilLighting.onClientTick(level);
        ContraptionLightsConfigs.client().enableWorldToStructureVeilLight.set(true);
        assertTrue(worldLights().isEmpty());
    }
}
