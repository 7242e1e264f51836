/*
 * Tests that a beacon on a sub-level lights world positions along its beam, that the line follows
 * the ship's rotation, and that a beacon with no beam sections lights nothing.
 */
package xyz.telleza.contraptionlights.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static xyz.telleza.contraptionlights.sable.SableTestWorld.light;
import static xyz.telleza.contraptionlights.sable.SableTestWorld.place;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;

class SubLevelBeaconBeamsTest {

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    @Test
    void beaconOnASubLevelLightsALineAlongItsBeam() {
        try (SableTestWorld world = new SableTestWorld()) {
            ClientSubLevel ship = world.subLevel();
            BlockPos at = new BlockPos(16010, 64, 16010);
            place(ship, at, Blocks.BEACON.defaultBlockState());
            // The beacon's block entity is read back from the level so its beam sections can be
            // filled by hand.
            BeaconBlockEntity beacon = (BeaconBlockEntity) world.level.getBlockEntity(at);
            // Adding one section is enough for the beacon to count as having a beam.
            beacon.getBeamSections().add(new BeaconBlockEntity.BeaconBeamSection(0xFFFFFF));
            ship.logicalPose().rotationPoint().set(16010.5, 64.5, 16010.5);
            ship.logicalPose().position().set(100.5, 70.5, 100.5);
            world.tick();
            // The beacon lands on world (100, 70, 100), so a point 20 blocks up the beam gets 15,
            // while one 10 blocks to the side gets nothing.
            assertEquals(15.0, light(100, 90, 100), 0.01);
            assertEquals(0.0, light(110, 90, 100));

            // Tipped onto its side, local up points along world +x.
            ship.logicalPose().orientation().rotationZ(-Math.PI / 2);
            world.tick();
            // rotationZ(-π/2) turns local +y into world +x, so the same 20 blocks now reach (120,
            // 70, 100) and the old point goes dark.
            assertEquals(15.0, light(120, 70, 100), 0.01);
            assertEquals(0.0, light(100, 90, 100));

            // A beacon whose beam is blocked gives no light.
            beacon.getBeamSections().clear();
            world.tick();
            // With its sections cleared, the beacon lights no part of the old line.
            assertEquals(0.0, light(120, 70, 100));
        }
    }
}
