/*
 * Tests the client manager that turns light sources on a Sable sub-level into LambDynamicLights
 * light at the world positions where the sub-level is carried. Each test opens a SableTestWorld,
 * places blocks through SableTestWorld.place so the dirty tracker records them, sets the logical
 * pose, ticks, and reads light at world positions. The world posts its unload when the try block
 * closes, and that must take away every light the sub-level gave. Together the cases cover moving
 * and turning the ship, recorded against unrecorded changes, late chunk loads, Offgrid cells and
 * the client config switch.
 */
package xyz.telleza.contraptionlights.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.telleza.contraptionlights.sable.SableTestWorld.light;
import static xyz.telleza.contraptionlights.sable.SableTestWorld.place;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.tazer.offgrid.client.ClientCells;
import dev.tazer.offgrid.world.Cell;
import dev.tazer.offgrid.world.Overlay;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.mixin.AppliedMixin;
import xyz.telleza.contraptionlights.mixin.offgrid.OffgridClientCellsMixin;

class SableSubLevelLightManagerTest {

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    @Test
    void lampLightsTheWorldWhereTheSubLevelCarriesIt() {
        // Closing the world posts the unload event, after which the check at the end expects no
        // light to remain.
        try (SableTestWorld world = new SableTestWorld()) {
            ClientSubLevel ship = world.subLevel();
            // Bounds 16004..16020 in x; the corner at x 16020 lies in chunk 1001, not yet loaded here.
            place(ship, new BlockPos(16004, 62, 16004), Blocks.SCULK.defaultBlockState());
            // Only the plot bounds learn of this block; nothing is set in the level and nothing is
            // recorded, which stretches the bounds to x 16020, chunk 16020 / 16 = 1001.
            ship.getPlot().onBlockChange(new BlockPos(16020, 66, 16012), Blocks.SCULK.defaultBlockState());
            // Glowstone at plot x 16010 and 16014 lands on world x 100 and 104 under the pose
            // below, each giving its full 15.
            place(ship, new BlockPos(16010, 64, 16010), Blocks.GLOWSTONE.defaultBlockState());
            place(ship, new BlockPos(16014, 64, 16010), Blocks.GLOWSTONE.defaultBlockState());
            ship.logicalPose().rotationPoint().set(16010.5, 64.5, 16010.5);
            ship.logicalPose().position().set(100.5, 70.5, 100.5);
            world.tick();
            assertEquals(15.0, light(100, 70, 100), 0.01);
            assertEquals(15.0, light(104, 70, 100), 0.01);

            // Moved and turned a quarter about y: local +x now points to world -z.
            ship.logicalPose().position().set(200.5, 80.5, 300.5);
            // A quarter turn about y sends local +x to world -z and local +z to world +x, so plot
            // x 16014, four blocks along +x, lands on world z 300.5 - 4, block 296.
            ship.logicalPose().orientation().rotationY(Math.PI / 2);
            world.tick();
            assertEquals(15.0, light(200, 80, 296), 0.01);
            // The old position must go dark once the ship has moved away.
            assertEquals(0.0, light(104, 70, 100));

            // A recorded change is applied by itself; a block set behind the tracker's back is not read.
            place(ship, new BlockPos(16010, 64, 16012), Blocks.GLOWSTONE.defaultBlockState());
            // setBlock on the level bypasses place, so no change is recorded for this lamp.
            ship.getLevel().setBlock(new BlockPos(16010, 66, 16010), Blocks.GLOWSTONE.defaultBlockState(), 3);
            world.tick();
            // Plot z 16012 is two blocks along local +z, which now points to world +x, so it lands
            // on (202, 80, 300).
            assertEquals(15.0, light(202, 80, 300), 0.01);
            assertTrue(light(200, 82, 300) < 12, "unrecorded lamp was read by a full rescan");

            // A lamp arrives with its late chunk; nothing sees it until the chunk load is recorded.
            ship.getLevel().setBlock(new BlockPos(16018, 64, 16010), Blocks.GLOWSTONE.defaultBlockState(), 3);
            world.tick();
            assertTrue(light(200, 80, 292) < 14);
            // SubLevelPlotChunkMixin after ClientLevel.onChunkLoaded for chunk (1001, 1000).
            SableDirtyTracker.recordReload(world.container.getPlot(new net.minecraft.world.level.ChunkPos(1001, 1000))
                    .getSubLevel().getUniqueId());
            // After the reload is recorded the sub-level is read again, which finds both the late
            // lamp and the earlier unrecorded one at y 66 (world y 82).
            world.tick();
            assertEquals(15.0, light(200, 80, 292), 0.01);
            assertEquals(15.0, light(200, 82, 300), 0.01);
        }
        // Outside the try block the world has been unloaded, so the lamp's light is gone.
        assertEquals(0.0, light(200, 80, 292));
    }

    @Test
    void offgridCellInThePlotLightsTheWorld() throws Exception {
        try (SableTestWorld world = new SableTestWorld()) {
            ClientSubLevel ship = world.subLevel();
            place(ship, new BlockPos(16008, 64, 16008), Blocks.SCULK.defaultBlockState());
            place(ship, new BlockPos(16012, 64, 16008), Blocks.SCULK.defaultBlockState());
            // A lit cell with a glowstone overlay in the plain sculk; a cell without light of its own stays dark.
            ClientCells.refresh(world.level, new BlockPos(16008, 64, 16008),
                    new Cell(15, List.of(new Overlay(Blocks.GLOWSTONE.defaultBlockState()))));
            // This cell carries the same glowstone overlay but light 0, so its position at world x
            // 54 must not reach 14.
            ClientCells.refresh(world.level, new BlockPos(16012, 64, 16008),
                    new Cell(0, List.of(new Overlay(Blocks.GLOWSTONE.defaultBlockState()))));
            ship.logicalPose().rotationPoint().set(16008.5, 64.5, 16008.5);
            ship.logicalPose().position().set(50.5, 70.5, 50.5);
            world.tick();
            // The lit cell in plain sculk gives the full 15 at the carried position (50, 70, 50).
            assertEquals(15.0, light(50, 70, 50), 0.01);
            assertTrue(light(54, 70, 50) < 14);

            // A cell set in air after the first scan reaches the tracker through the merged mixin.
            Method refresh = AppliedMixin.of(OffgridClientCellsMixin.class, ClientCells.class)
                    .getDeclaredMethod("refresh", ClientLevel.class, BlockPos.class, Cell.class);
            // Plot z 16014 is six blocks from the rotation point along z, so it lands on world
            // (50, 70, 56).
            BlockPos late = new BlockPos(16008, 64, 16014);
            // refresh is static, so it is invoked with a null receiver; the mixin-applied class is
            // what passes the cell on to the tracker.
            refresh.invoke(null, world.level, late, new Cell(15, List.of(new Overlay(Blocks.SEA_LANTERN.defaultBlockState()))));
            world.tick();
            assertEquals(15.0, light(50, 70, 56), 0.01);
            // Refreshing with a null cell removes it, so the next tick must take its light away.
            refresh.invoke(null, world.level, late, null);
            world.tick();
            assertTrue(light(50, 70, 56) < 14);
        }
    }

    @Test
    void lightsTurnedOffAndOnWithOcclusionOnLightTheWorldAgain() {
        try (SableTestWorld world = new SableTestWorld()) {
            ClientSubLevel ship = world.subLevel();
            place(ship, new BlockPos(16010, 64, 16010), Blocks.GLOWSTONE.defaultBlockState());
            ship.logicalPose().rotationPoint().set(16010.5, 64.5, 16010.5);
            ship.logicalPose().position().set(100.5, 70.5, 100.5);
            world.tick();
            assertEquals(15.0, light(100, 70, 100), 0.01);

            // Sub-level dynamic light off for a tick, then on again; occlusion stays on throughout.
            ContraptionLightsConfigs.client().enableSubLevelDynamicLight.set(false);
            // With the switch off for one tick, the world position goes fully dark.
            world.tick();
            assertEquals(0.0, light(100, 70, 100));
            ContraptionLightsConfigs.client().enableSubLevelDynamicLight.set(true);
            // Switched back on, the same lamp lights the world again with no new block change
            // recorded.
            world.tick();
            assertEquals(15.0, light(100, 70, 100), 0.01);
        } finally {
            // The switch is set back on even if an assertion fails, so later tests start from the
            // default.
            ContraptionLightsConfigs.client().enableSubLevelDynamicLight.set(true);
        }
    }
}
