package xyz.telleza.contraptionlights.light.occlusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.lamb.DynWorld;
import xyz.telleza.contraptionlights.lamb.MovingLightBehavior;
import xyz.telleza.contraptionlights.mixin.AppliedMixin;
import xyz.telleza.contraptionlights.mixin.lamb.WorldWallChangeMixin;

class WallOcclusionTest {

    private static final double FALLOFF = 15.0 / 7.75;
    private static final BlockState WALL = Blocks.REDSTONE_BLOCK.defaultBlockState();

    /** A 3x3 wall in the plane x = wallX, centred on (y, z) = (64, centreZ). */
    private static void wall(ClientLevel level, int wallX, int centreZ) {
        for (int y = 63; y <= 65; y++) {
            for (int z = centreZ - 1; z <= centreZ + 1; z++) {
                level.setBlock(new BlockPos(wallX, y, z), WALL, Block.UPDATE_ALL);
            }
        }
    }

    private static double[] sample(double x, double y, double z) {
        double[] out = new double[2];
        MovingLightBehavior.samplePoint(x, y, z, out);
        return out;
    }

    @Test
    void wallLowersMovingLightByItsDetour() {
        ClientLevel level = DynWorld.open();
        var walls = ContraptionLightsConfigs.client().enableWorldWallOcclusion;
        try {
            wall(level, 2, 0);
            // A lamp at (0.5, 64.5, 0.5), and one walled in on all six sides at (0.5, 64.5, 20.5).
            DynWorld.contraption(level, 0, 64, 0, BlockPos.ZERO);
            DynWorld.contraption(level, 0, 64, 20, BlockPos.ZERO);
            for (Direction side : Direction.values()) {
                level.setBlock(new BlockPos(side.getStepX(), 64 + side.getStepY(), 20 + side.getStepZ()), WALL, Block.UPDATE_ALL);
            }
            // LambDynamicLights asks for light, which sets the falloff the paths are built for.
            DynWorld.light(0, 64, 0);
            DynWorld.tick(level);

            LightPathFlood flood = LightPathFlood.fill(0, 64, 0, LightPathFlood.radiusFor(15 / FALLOFF),
                    (x, y, z) -> x == 2 && Math.abs(y - 64) <= 1 && Math.abs(z) <= 1);
            double detour = flood.detour(3, 64, 0);
            assertTrue(detour > 0);
            double[] behind = sample(3.5, 64.5, 0.5);
            assertEquals(15 - 3 * FALLOFF, behind[0], 1e-9);
            assertEquals(behind[0] - detour * FALLOFF, behind[1], 1e-9);
            double[] front = sample(-2.5, 64.5, 0.5);
            assertEquals(front[0], front[1], 1e-9);
            // Nothing leaves the sealed cell.
            double[] sealed = sample(0.5, 64.5, 23.5);
            assertTrue(sealed[0] > 0);
            assertEquals(0.0, sealed[1]);

            walls.set(false);
            DynWorld.tick(level);
            behind = sample(3.5, 64.5, 0.5);
            assertEquals(behind[0], behind[1], 1e-9);
        } finally {
            walls.set(true);
            DynWorld.close(level);
        }
    }

    @Test
    void cornerLightDarkensAVertexBehindASubLevelWall() {
        ClientLevel level = DynWorld.open();
        var walls = ContraptionLightsConfigs.client().enableWorldWallOcclusion;
        try {
            // Only the sub-level's walls occlude here: its plot (16008, y, 16008) sits at world (0, y, 0),
            // and its wall at plot x = 16010 stands at world x = 2.
            walls.set(false);
            ClientSubLevel sub = new ClientSubLevelContainer(level, new ChunkPos(1000, 1000), 4, 2).allocate(UUID.randomUUID());
            sub.setFinalized(true);
            sub.logicalPose().rotationPoint().set(16008, 0, 16008);
            wall(level, 16010, 16008);
            for (int y = 63; y <= 65; y++) {
                for (int z = 16007; z <= 16009; z++) {
                    sub.getPlot().onBlockChange(new BlockPos(16010, y, z), WALL);
                }
            }
            DynWorld.contraption(level, 0, 64, 0, BlockPos.ZERO);
            DynWorld.light(0, 64, 0);
            DynWorld.tick(level);

            BlockPos lit = new BlockPos(4, 64, 0);
            assertTrue(CornerLight.applies(lit));
            assertFalse(CornerLight.applies(new BlockPos(40, 64, 0)));
            int lightmap = 0x00F000F0;
            // The west face's vertex samples at (3.55, 64.5, 0.5), behind the wall.
            int corrected = CornerLight.correct(lightmap, level, lit, Direction.WEST, 0f, 0.5f, 0.5f);
            double[] behind = sample(3.55, 64.5, 0.5);
            assertTrue(behind[1] > 0 && behind[1] < behind[0] - 1);
            assertEquals(0x00F00000 | (int) (behind[1] * 16), corrected);
            // A vertex the wall does not hide keeps its light.
            assertEquals(lightmap, CornerLight.correct(lightmap, level, new BlockPos(-3, 64, 0), Direction.EAST, 1f, 0.5f, 0.5f));
            // Static block light in front of the face is a floor.
            level.getLightEngine().setLightValue(LightLayer.BLOCK, new BlockPos(3, 64, 0), 14);
            assertEquals(0x00F000E0, CornerLight.correct(lightmap, level, lit, Direction.WEST, 0f, 0.5f, 0.5f));
        } finally {
            walls.set(true);
            DynWorld.close(level);
        }
    }

    @Test
    void worldWallBuiltWhereASubLevelCarriedItsLampClosesTheSubLevelCup() throws Exception {
        ClientLevel level = DynWorld.open();
        try {
            LevelRenderer renderer = AppliedMixin.of(WorldWallChangeMixin.class, LevelRenderer.class)
                    .getDeclaredConstructor().newInstance();
            // A sub-level cup around plot (16008, 64, 16008), open only at +x, with a lamp riding in it;
            // plot (16008, y, 16008) sits at world (0, y, 0).
            ClientSubLevel sub = new ClientSubLevelContainer(level, new ChunkPos(1000, 1000), 4, 2).allocate(UUID.randomUUID());
            sub.setFinalized(true);
            sub.logicalPose().rotationPoint().set(16008, 0, 16008);
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) == 1 && !(x == 1 && y == 0 && z == 0)) {
                            BlockPos pos = new BlockPos(16008 + x, 64 + y, 16008 + z);
                            level.setBlock(pos, WALL, Block.UPDATE_ALL);
                            sub.getPlot().onBlockChange(pos, WALL);
                        }
                    }
                }
            }
            DynWorld.contraption(level, 16008, 64, 16008, BlockPos.ZERO);
            DynWorld.light(0, 64, 0);
            // The sub-level drifts 24 blocks east, 0.4 blocks a tick, carrying the lamp along.
            for (int step = 0; step <= 60; step++) {
                sub.logicalPose().position().set(step * 0.4, 0, 0);
                DynWorld.tick(level);
            }
            // Light leaves through the opening and round to the side of the cup.
            assertTrue(sample(25.5, 64.5, 2.5)[1] > 0);

            // A world block fills the opening: the cup and the block seal the lamp in.
            BlockPos opening = new BlockPos(25, 64, 0);
            level.setBlock(opening, WALL, Block.UPDATE_ALL);
            renderer.blockChanged(level, opening, Blocks.AIR.defaultBlockState(), WALL, Block.UPDATE_ALL);
            DynWorld.tick(level);
            assertEquals(0.0, sample(25.5, 64.5, 2.5)[1]);
        } finally {
            DynWorld.close(level);
        }
    }
}
