/*
 * Checks SubLevelVeilLighting, which turns light blocks inside a Sable sub-level's plot into
 * SubLevelPointLightData placed where the sub-level's pose puts them in the world. The lights come
 * from onClientTick or a posted level tick event, and the render-side step updateForRender
 * follows. The tests cover posing, edits and late chunk loads, which become visible only once
 * SableDirtyTracker records a reload. They also cover the world-to-grid matrix,
 * SubLevelOccluderAtlas packing of occluder grids along z, and the light's instance record and
 * culling.
 */
package xyz.telleza.contraptionlights.veil.sublevel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.telleza.contraptionlights.sable.SableTestWorld.place;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import foundry.veil.api.client.render.VeilRenderSystem;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.config.LightingMode;
import xyz.telleza.contraptionlights.sable.SableDirtyTracker;

class SubLevelVeilLightingTest {

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    @AfterEach
    void cleanUp() {
        // Drops every sub-level light and its state so the next test starts with no lights.
        SubLevelVeilLighting.clear();
    }

    private static List<SubLevelPointLightData> subLevelLights() {
        return VeilRenderSystem.renderer().getLightRenderer().getLights().stream()
                .map(handle -> handle.getLightData())
                .filter(SubLevelPointLightData.class::isInstance).map(SubLevelPointLightData.class::cast).toList();
    }

    /**
     * Turns the plot a quarter turn about Y around plot point (16000, 64, 16000) and moves it to
     * (5, 80, -7), so plot coordinates differ clearly from world coordinates.
     */
    private static Pose3d turnedPose(Pose3d pose) {
        pose.position().set(5, 80, -7);
        pose.orientation().rotationY(Math.PI / 2);
        pose.rotationPoint().set(16000, 64, 16000);
        return pose;
    }

    @Test
    void subLevelLightBlockShinesWhereTheShipIs() {
        ClientLevel level = new ClientLevel();
        // Plot chunk (1000, 1000) starts at block (16000, 16000), which is why every plot position
        // in these tests is near 16000.
        ClientSubLevel subLevel = new ClientSubLevelContainer(level, new ChunkPos(1000, 1000), 4, 2).allocate(UUID.randomUUID());
        subLevel.setFinalized(true);
        BlockPos lamp = new BlockPos(16002, 70, 16003);
        BlockState glowstone = Blocks.GLOWSTONE.defaultBlockState();
        // The lamp is written both to the level and to the plot's block-change hook, so the plot
        // knows the block exists.
        level.setBlock(lamp, glowstone, 3);
        subLevel.getPlot().onBlockChange(lamp, glowstone);
        // The logical pose and the last pose are both set to the same turned pose, so the light
        // lands in the same place whichever pose is read.
        turnedPose(subLevel.logicalPose());
        turnedPose(subLevel.lastPose());

        SubLevelVeilLighting.onClientTick(level);
        SubLevelVeilLighting.updateForRender();

        List<SubLevelPointLightData> lights = subLevelLights();
        assertEquals(1, lights.size());
        SubLevelPointLightData light = lights.get(0);
        // The light must sit at the lamp's block centre carried through the logical pose, to
        // within 1e-6 on each axis.
        Vec3 expected = subLevel.logicalPose().transformPosition(Vec3.atCenterOf(lamp));
        assertEquals(expected.x, light.getPosition().x, 1e-6);
        assertEquals(expected.y, light.getPosition().y, 1e-6);
        assertEquals(expected.z, light.getPosition().z, 1e-6);
        assertEquals(16.0f, light.getRadius());
        assertEquals(1.0f, light.getBrightness());

        // With its only block gone the plot is not ready, and the sub-level's light goes.
        level.setBlock(lamp, Blocks.AIR.defaultBlockState(), 3);
        // Once the plot holds no blocks it is not ready, and this tick alone, without
        // updateForRender, removes its light.
        subLevel.getPlot().onBlockChange(lamp, Blocks.AIR.defaultBlockState());
        SubLevelVeilLighting.onClientTick(level);
        assertTrue(subLevelLights().isEmpty());
    }

    @Test
    void editsAndLateChunksReachThePointLightsWhileTheLambManagerAlsoReads() {
        // Veil mode is switched on here and restored in the finally block, because this test
        // drives lighting through the level tick event, which the other listeners also receive.
        ContraptionLightsConfigs.client().mode.set(LightingMode.VEIL);
        ClientLevel level = new ClientLevel();
        try {
            ClientSubLevel subLevel = new ClientSubLevelContainer(level, new ChunkPos(1000, 1000), 4, 2).allocate(UUID.randomUUID());
            subLevel.setFinalized(true);
            // Sculk veins (not solid: no occluder upload) at two corners fix the bounds for the edits below.
            BlockPos lantern = new BlockPos(16003, 64, 16003), soul = new BlockPos(16005, 64, 16003);
            BlockPos moved = new BlockPos(16007, 64, 16005), late = new BlockPos(16004, 66, 16006);
            // The two corner veins span (16000, 62, 16000) to (16010, 68, 16010), and every later
            // edit falls inside that box.
            place(subLevel, new BlockPos(16000, 62, 16000), Blocks.SCULK_VEIN.defaultBlockState());
            place(subLevel, new BlockPos(16010, 68, 16010), Blocks.SCULK_VEIN.defaultBlockState());
            place(subLevel, lantern, Blocks.LANTERN.defaultBlockState());
            place(subLevel, soul, Blocks.SOUL_LANTERN.defaultBlockState());
            tick(level);
            assertEquals(Set.of(lantern, soul), lightBlocks());

            // Clearing one lamp and placing another in the same tick must drop the old light and
            // add the new one.
            place(subLevel, soul, Blocks.AIR.defaultBlockState());
            place(subLevel, moved, Blocks.LANTERN.defaultBlockState());
            tick(level);
            assertEquals(Set.of(lantern, moved), lightBlocks());

            // A lamp that arrives with a late plot chunk shows once SubLevelPlotChunkMixin records the load.
            level.setBlock(late, Blocks.GLOWSTONE.defaultBlockState(), 3);
            tick(level);
            assertEquals(Set.of(lantern, moved), lightBlocks());
            // Recording a reload for the sub-level makes the next tick scan the plot again and
            // pick up the lamp.
            SableDirtyTracker.recordReload(subLevel.getUniqueId());
            tick(level);
            assertEquals(Set.of(lantern, moved, late), lightBlocks());
        } finally {
            // Posting the unload lets every listener drop its state for this level even if an
            // assertion failed.
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            ContraptionLightsConfigs.client().mode.set(LightingMode.LAMB);
        }
    }

    /**
     * One game tick: listeners handle the post-tick event, then updateForRender carries the result
     * into the light data.
     */
    private static void tick(ClientLevel level) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        SubLevelVeilLighting.updateForRender();
    }

    /** The plot blocks the sub-level point lights stand on (the pose is the identity). */
    private static Set<BlockPos> lightBlocks() {
        // BlockPos.containing floors each coordinate, so a light at a block's centre, such as
        // 16003.5, maps back to block 16003.
        return subLevelLights().stream().map(light -> BlockPos.containing(light.getPosition().x, light.getPosition().y,
                light.getPosition().z)).collect(Collectors.toSet());
    }

    @Test
    void worldToGridMatrixInvertsThePose() throws Exception {
        Pose3d pose = turnedPose(new Pose3d());
        // Scale 2 on top of the turn and the offset checks that the matrix also undoes scaling.
        pose.scale().set(2, 2, 2);
        Method build = SubLevelVeilLighting.class.getDeclaredMethod("buildWorldToLocal",
                dev.ryanhcode.sable.companion.math.Pose3dc.class, int.class, int.class, int.class);
        build.setAccessible(true);
        // The last three arguments are the plot block at the grid's origin, so the matrix maps
        // world space into grid cells counted from (15990, 60, 16004).
        Matrix4f worldToLocal = (Matrix4f) build.invoke(null, pose, 15990, 60, 16004);

        // Plot block (15993, 61, 16010) is grid cell (3, 1, 6); its centre maps to the cell centre.
        Vector3d world = pose.transformPosition(new Vector3d(15993.5, 61.5, 16010.5), new Vector3d());
        Vector3f local = worldToLocal.transformPosition(new Vector3f((float) world.x, (float) world.y, (float) world.z));
        assertEquals(3.5f, local.x, 1e-3);
        assertEquals(1.5f, local.y, 1e-3);
        assertEquals(6.5f, local.z, 1e-3);
    }

    @Test
    void atlasStacksSubLevelsAlongZAndRejectsWhatDoesNotFit() {
        // beginRebuild empties the atlas, and each addSub returns the new sub's index, or -1 when
        // the grid does not fit.
        SubLevelOccluderAtlas.beginRebuild();
        assertEquals(0, SubLevelOccluderAtlas.addSub(new byte[10 * 4 * 10], 10, 4, 10));
        // The second grid starts at z 10, right after the first grid's depth of 10, and takes z 10
        // through 29.
        assertEquals(1, SubLevelOccluderAtlas.addSub(new byte[8 * 8 * 20], 8, 8, 20));
        // A grid 97 blocks wide is over the atlas's x limit.
        assertEquals(-1, SubLevelOccluderAtlas.addSub(new byte[97], 97, 1, 1));
        // With 30 layers already used, a depth of 483 would need z up to 513, but 482 ends at
        // exactly 512, which fits.
        assertEquals(-1, SubLevelOccluderAtlas.addSub(new byte[483], 1, 1, 483));
        assertEquals(2, SubLevelOccluderAtlas.addSub(new byte[482], 1, 1, 482));
        // Rejected grids take no index and no space, so three subs are stored and the third starts
        // at z 30.
        assertEquals(3, SubLevelOccluderAtlas.count());
        assertArrayEquals(new int[] {0, 10, 30},
                new int[] {SubLevelOccluderAtlas.zOffset(0), SubLevelOccluderAtlas.zOffset(1), SubLevelOccluderAtlas.zOffset(2)});
        assertEquals(20, SubLevelOccluderAtlas.sizeZ(1));

        Matrix4f matrix = new Matrix4f().translation(1, 2, 3);
        SubLevelOccluderAtlas.setMatrix(1, matrix);
        // An index of -1 is ignored, and sub 0, which was never given a matrix, reads back as the
        // identity.
        SubLevelOccluderAtlas.setMatrix(-1, new Matrix4f().scaling(9));
        assertEquals(matrix, SubLevelOccluderAtlas.matrix(1));
        assertEquals(new Matrix4f(), SubLevelOccluderAtlas.matrix(0));

        // A fresh pass forgets the subs; only 16 fit in one pass.
        SubLevelOccluderAtlas.beginRebuild();
        for (int i = 0; i < SubLevelOccluderAtlas.MAX_SUBS; i++) {
            assertEquals(i, SubLevelOccluderAtlas.addSub(new byte[1], 1, 1, 1));
        }
        assertEquals(-1, SubLevelOccluderAtlas.addSub(new byte[1], 1, 1, 1));
        // Leaves the atlas empty for the tests that follow.
        SubLevelOccluderAtlas.beginRebuild();
    }

    @Test
    void instanceRecordAndCulling() {
        SubLevelPointLightData data = new SubLevelPointLightData();
        data.setPosition(1, 2, 3).setRadius(10);
        data.setColor(1f, 0.5f, 0f);
        data.setBrightness(0.5f);
        ByteBuffer buffer = ByteBuffer.allocateDirect(SubLevelPointLightData.SIZE * 2).order(java.nio.ByteOrder.nativeOrder());
        // store writes at the buffer's current position and advances it by exactly SIZE bytes, so
        // records can be packed one after another.
        buffer.position(SubLevelPointLightData.SIZE);
        data.store(buffer);
        assertEquals(SubLevelPointLightData.SIZE * 2, buffer.position());
        float[] stored = new float[7];
        buffer.position(SubLevelPointLightData.SIZE);
        buffer.asFloatBuffer().get(stored);
        // The record holds the position, then the colour multiplied by the brightness ((1, 0.5, 0)
        // × 0.5 = (0.5, 0.25, 0)), then the radius.
        assertArrayEquals(new float[] {1, 2, 3, 0.5f, 0.25f, 0, 10}, stored);

        float[] asked = new float[1];
        assertTrue(data.isVisible((center, radius) -> {
            asked[0] = radius;
            return center.distance(1, 2, 3) == 0;
        }));
        // For a light of radius 10, the culler is asked about a sphere of radius 14 centred on the
        // light.
        assertEquals(14f, asked[0], 1e-6);
        assertFalse(data.isVisible((center, radius) -> false));
    }
}
