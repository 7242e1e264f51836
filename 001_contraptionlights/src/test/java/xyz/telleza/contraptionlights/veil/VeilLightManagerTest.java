/*
 * Checks VeilLightManager, which turns light-emitting blocks carried by a tracked contraption into
 * Veil point lights. The contraption helper switches the client config to Veil mode and turns off
 * the sub-level and world-to-structure lights, so that only contraption lights appear. It then
 * registers the entity with ContraptionLightTracker the way joining the level would. Each
 * onClientTick call then creates, moves or frees lights, and cleanUp undoes the tracker entry, the
 * lights and the config changes.
 */
package xyz.telleza.contraptionlights.veil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.client.render.dynamicbuffer.DynamicBufferType;
import foundry.veil.api.client.render.light.data.PointLightData;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.config.ContraptionLightsClientConfig;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.config.LightingMode;
import xyz.telleza.contraptionlights.lamb.ContraptionLightTracker;
import xyz.telleza.contraptionlights.light.color.LightSourceColor;

class VeilLightManagerTest {

    /**
     * Set by contraption(...) so that cleanUp can remove the same entity from the tracker.
     */
    private AbstractContraptionEntity entity;

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    @AfterEach
    void cleanUp() {
        // Puts back the three config values the helper changed, because the config is shared by
        // every test.
        ContraptionLightsClientConfig config = ContraptionLightsConfigs.client();
        ContraptionLightTracker.onEntityLeave(entity);
        VeilLightManager.clear();
        config.mode.set(LightingMode.LAMB);
        config.enableSubLevelDynamicLight.set(true);
        config.enableWorldToStructureVeilLight.set(true);
    }

    /** A contraption at (10, 64, -5) carrying the given blocks, tracked as the game would on join. */
    private void contraption(Object... localPosAndBlock) {
        ContraptionLightsClientConfig config = ContraptionLightsConfigs.client();
        config.mode.set(LightingMode.VEIL);
        config.enableSubLevelDynamicLight.set(false);
        config.enableWorldToStructureVeilLight.set(false);
        Contraption contraption = new Contraption();
        for (int i = 0; i < localPosAndBlock.length; i += 2) {
            BlockPos pos = (BlockPos) localPosAndBlock[i];
            contraption.getBlocks().put(pos, new StructureBlockInfo(pos, ((Block) localPosAndBlock[i + 1]).defaultBlockState(), null));
        }
        entity = new AbstractContraptionEntity();
        entity.setPos(10, 64, -5);
        entity.setContraption(contraption);
        ContraptionLightTracker.onEntityJoin(entity);
    }

    /**
     * Keeps only PointLightData from everything the Veil light renderer holds, so lights of other
     * types do not affect the counts.
     */
    private static List<PointLightData> pointLights() {
        return VeilRenderSystem.renderer().getLightRenderer().getLights().stream()
                .map(handle -> handle.getLightData())
                .filter(PointLightData.class::isInstance).map(PointLightData.class::cast).toList();
    }

    @Test
    void contraptionEmitterBecomesAPointLightThatFollowsIt() {
        BlockPos local = new BlockPos(1, 2, 0);
        contraption(local, Blocks.GLOWSTONE);
        // One tick is enough for the tracked emitter to show up as a light.
        VeilLightManager.onClientTick(new ClientLevel());

        List<PointLightData> lights = pointLights();
        assertEquals(1, lights.size());
        PointLightData light = lights.get(0);
        // The expected position is the centre of the local block mapped into the world through the
        // entity at partial tick 1.0.
        Vec3 world = entity.toGlobalVector(Vec3.atCenterOf(local), 1.0f);
        assertEquals(world.x, light.getPosition().x, 1e-9);
        assertEquals(world.y, light.getPosition().y, 1e-9);
        assertEquals(world.z, light.getPosition().z, 1e-9);
        // Glowstone gives radius 16 and full brightness, and the colour has to match
        // LightSourceColor's graded colour for the glowstone state.
        assertEquals(16.0f, light.getRadius());
        assertEquals(1.0f, light.getBrightness());
        float[] color = LightSourceColor.graded(LightSourceColor.of(Blocks.GLOWSTONE.defaultBlockState(), null));
        assertEquals(color[0], light.getColor().red());
        assertEquals(color[2], light.getColor().blue());
        assertTrue(light.isOcclusionEnabled());
        // Occluded lights need Veil's normal buffer, so making the light also turns that dynamic
        // buffer on.
        assertTrue(VeilRenderSystem.renderer().getEnabledBuffers().contains(DynamicBufferType.NORMAL));

        // The same light moves with the contraption on the next tick.
        entity.setPos(20, 64, -5);
        VeilLightManager.onClientTick(new ClientLevel());
        // After the move there is still one light, equal to the one from before, and it now sits
        // at the new global position rather than being replaced by a second light.
        assertEquals(List.of(light), pointLights());
        assertEquals(entity.toGlobalVector(Vec3.atCenterOf(local), 1.0f).x, light.getPosition().x, 1e-9);

        // Switching the Veil mode off frees it at once.
        ContraptionLightsConfigs.client().mode.set(LightingMode.LAMB);
        VeilLightManager.onClientTick(new ClientLevel());
        assertTrue(pointLights().isEmpty());
        // Leaving Veil mode removes the lights and also turns the normal buffer back off in that
        // same tick.
        assertTrue(VeilRenderSystem.renderer().getEnabledBuffers().isEmpty());
    }

    @Test
    void sealedEmittersAreDroppedAndCrowdsShareBrightness() {
        BlockPos sealed = new BlockPos(0, 0, 0);
        // The lamp at the origin has sculk on all six faces. The two lamps at x 5 and x 6 in local
        // space are open and sit next to each other.
        contraption(sealed, Blocks.GLOWSTONE,
                sealed.above(), Blocks.SCULK, sealed.below(), Blocks.SCULK, sealed.north(), Blocks.SCULK,
                sealed.south(), Blocks.SCULK, sealed.east(), Blocks.SCULK, sealed.west(), Blocks.SCULK,
                new BlockPos(5, 0, 0), Blocks.GLOWSTONE, new BlockPos(6, 0, 0), Blocks.GLOWSTONE);
        VeilLightManager.onClientTick(new ClientLevel());

        List<PointLightData> lights = pointLights();
        assertEquals(2, lights.size());
        for (PointLightData light : lights) {
            // The open lamps are five and six blocks further along x than the sealed one at the
            // local origin, so x > 12 picks them out.
            assertTrue(light.getPosition().x > 12, "the sealed light is gone");
            // The two neighbouring lamps share the brightness, so each gets 0.5 instead of 1.
            assertEquals(0.5f, light.getBrightness());
        }
    }
}
