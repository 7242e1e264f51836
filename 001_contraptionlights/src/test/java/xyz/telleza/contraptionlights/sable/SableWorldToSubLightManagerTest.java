/*
 * Tests the reverse path: block light in the host world where a sub-level sits is reported at the
 * sub-level's plot positions, and the render section holding those blocks is marked dirty so it
 * rebuilds with the new light. A raft is placed and posed, world block light is set by hand, and
 * compileSection marks the section built so that isDirty afterwards shows the manager dirtied it
 * again. Moving the raft into the dark must both clear the light and dirty the section once more.
 */
package xyz.telleza.contraptionlights.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.telleza.contraptionlights.sable.SableTestWorld.light;
import static xyz.telleza.contraptionlights.sable.SableTestWorld.place;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;

class SableWorldToSubLightManagerTest {

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    @Test
    void worldLightReachesIntoTheSubLevelAndDirtiesItsSections() {
        try (SableTestWorld world = new SableTestWorld()) {
            ClientSubLevel raft = world.subLevel();
            place(raft, new BlockPos(16010, 64, 16010), Blocks.SCULK.defaultBlockState());
            place(raft, new BlockPos(16012, 64, 16010), Blocks.SCULK.defaultBlockState());
            raft.logicalPose().rotationPoint().set(16010.5, 64.5, 16010.5);
            raft.logicalPose().position().set(100.5, 70.5, 100.5);
            // Light 12 covers world x 100 to 102, the cells of both sculk blocks and the air
            // between them.
            for (int x = 100; x <= 102; x++) {
                world.level.getLightEngine().setLightValue(LightLayer.BLOCK, new BlockPos(x, 70, 100), 12);
            }
            SubLevelRenderData render = raft.getRenderData();
            // Section (1000, 4, 1000) holds plot (16010, 64, 16010): 16010 / 16 = 1000 and 64 / 16
            // = 4; compiling it first makes a later dirty flag mean the manager set it.
            render.compileSection(1000, 4, 1000);
            world.tick();

            assertTrue(render.isDirty(1000, 4, 1000));
            // Asked at plot positions, the light is the world's where the raft sits.
            assertEquals(12.0, light(16011, 64, 16010), 0.01);
            world.tick();

            // Sailed into the dark: the light goes and the section is rebuilt dark.
            raft.logicalPose().position().set(300.5, 70.5, 300.5);
            // The section is compiled again before the move is noticed, so the dirty check below
            // reflects the change to darkness alone.
            render.compileSection(1000, 4, 1000);
            world.tick();
            assertEquals(0.0, light(16011, 64, 16010));
            assertTrue(render.isDirty(1000, 4, 1000));
        }
    }

    @Test
    void subLevelLitOnceThenDarkHasItsSectionsRebuiltDark() {
        try (SableTestWorld world = new SableTestWorld()) {
            ClientSubLevel raft = world.subLevel();
            place(raft, new BlockPos(16010, 64, 16010), Blocks.SCULK.defaultBlockState());
            place(raft, new BlockPos(16012, 64, 16010), Blocks.SCULK.defaultBlockState());
            raft.logicalPose().rotationPoint().set(16010.5, 64.5, 16010.5);
            raft.logicalPose().position().set(100.5, 70.5, 100.5);
            // Only world x 101, the air between the two sculk blocks, is lit.
            world.level.getLightEngine().setLightValue(LightLayer.BLOCK, new BlockPos(101, 70, 100), 12);
            SubLevelRenderData render = raft.getRenderData();
            render.compileSection(1000, 4, 1000);
            world.tick();
            assertEquals(12.0, light(16011, 64, 16010), 0.01);

            // Dark on the very next update: the section lit a tick ago is rebuilt dark.
            raft.logicalPose().position().set(300.5, 70.5, 300.5);
            render.compileSection(1000, 4, 1000);
            world.tick();
            world.tick();
            // The section lit one tick earlier must be dirtied again once the raft is dark, or it
            // would keep showing stale light.
            assertTrue(render.isDirty(1000, 4, 1000));
        }
    }
}
