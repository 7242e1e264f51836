package xyz.telleza.contraptionlights.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.telleza.contraptionlights.sable.SableTestWorld.light;
import static xyz.telleza.contraptionlights.sable.SableTestWorld.place;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.lamb.DynWorld;

class SubLevelEnclosuresTest {

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    @Test
    void sealedRoomKeepsItsLightInAndTheSkyOut() {
        try (SableTestWorld world = new SableTestWorld()) {
            // A hollow 5x5x5 shell around a lantern at (16010, 64, 16010), carried to world (100, 70, 100).
            ClientSubLevel ship = world.subLevel();
            shell(ship);
            place(ship, new BlockPos(16010, 64, 16010), Blocks.LANTERN.defaultBlockState());
            ship.logicalPose().rotationPoint().set(16010.5, 64.5, 16010.5);
            ship.logicalPose().position().set(100.5, 70.5, 100.5);
            // A one-block boat floating inside the room.
            ClientSubLevel boat = world.subLevel();
            place(boat, new BlockPos(16074, 64, 16010), Blocks.SCULK.defaultBlockState());
            boat.logicalPose().rotationPoint().set(16074.5, 64.5, 16010.5);
            boat.logicalPose().position().set(100.5, 71.5, 100.5);
            world.tick();

            assertEquals(15.0 - 15.0 / 7.75, light(101, 70, 100), 0.01);
            assertEquals(0.0, light(103, 70, 100));
            // SubLevelSealedSkyMixin drops the boat's sky light; the ship's own room never seals the ship.
            assertNotEquals(0L, SubLevelEnclosures.hostSpace(boat, new Vector3d()));
            assertEquals(0L, SubLevelEnclosures.hostSpace(ship, new Vector3d()));

            // Breaking a wall opens the room: its light gets out and the sky in.
            place(ship, new BlockPos(16012, 64, 16010), Blocks.AIR.defaultBlockState());
            world.tick();
            assertTrue(light(103, 70, 100) > 9);
            assertEquals(0L, SubLevelEnclosures.hostSpace(boat, new Vector3d()));
        }
    }

    @Test
    void roomThatMovesOverAStillLampSealsItsLight() {
        try (SableTestWorld world = new SableTestWorld()) {
            // The same hollow shell, first standing 30 blocks away from a lamp at world (100.5, 70.5, 100.5).
            ClientSubLevel ship = world.subLevel();
            shell(ship);
            ship.logicalPose().rotationPoint().set(16010.5, 64.5, 16010.5);
            ship.logicalPose().position().set(100.5, 70.5, 130.5);
            DynWorld.contraption(world.level, 100, 70, 100, BlockPos.ZERO);
            world.tick();
            // A second tick spends the lamp's first warm-up relight, so only a space change relights it below.
            world.tick();
            assertTrue(light(103, 70, 100) > 9);

            // Only the room moves, until the lamp stands in its middle: the lamp's light stays in the room.
            ship.logicalPose().position().set(100.5, 70.5, 100.5);
            world.tick();
            assertEquals(15.0 - 15.0 / 7.75, light(101, 70, 100), 0.01);
            assertEquals(0.0, light(103, 70, 100));
        }
    }

    /** A hollow 5x5x5 sculk shell around plot (16010, 64, 16010). */
    private static void shell(ClientSubLevel ship) {
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) == 2) {
                        place(ship, new BlockPos(16010 + x, 64 + y, 16010 + z), Blocks.SCULK.defaultBlockState());
                    }
                }
            }
        }
    }
}
