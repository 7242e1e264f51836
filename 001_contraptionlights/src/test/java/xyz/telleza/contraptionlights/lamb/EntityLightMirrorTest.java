package xyz.telleza.contraptionlights.lamb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lambdaurora.lambdynlights.LambDynLights;
import dev.lambdaurora.lambdynlights.api.behavior.LineLightBehavior;
import dev.lambdaurora.lambdynlights.engine.lookup.SpatialLookupEntityEntry;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/**
 * Checks that light from sources other than the mod's contraptions is mirrored into the mod's
 * samplers, and that walls dim or block entity light. The first test registers an entity source
 * and a line behaviour with LambDynamicLights and compares LdlEntityLightSources,
 * ExternalBehaviorLights and LambEngineBridge against its falloff. The second builds walls and
 * feeds an entity entry's level through LdlEntityOcclusion. Sources are removed and the level
 * closed in finally.
 */
class EntityLightMirrorTest {

    private static final double FALLOFF = 15.0 / 7.75;

    @Test
    void entitySourcesAndOtherBehavioursAreMirrored() {
        ClientLevel level = DynWorld.open();
        DynWorld.Bearer bearer = new DynWorld.Bearer(level, 0.5, 64.5, 0.5, 15);
        LineLightBehavior line = new LineLightBehavior(new Vector3d(20.5, 64.5, 0.5), new Vector3d(24.5, 64.5, 0.5), 12);
        LambDynLights.get().addLightSource(bearer);
        LambDynLights.get().add(line);
        try {
            // A contraption lamp is light of this mod's own and is not mirrored as another mod's.
            DynWorld.contraption(level, 40, 64, 0, BlockPos.ZERO);
            DynWorld.tick(level);
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // The bearer's centre is (0.5, 64.5, 0.5); block (3, 64, 0) centres three blocks off,
            // giving 15 - 3 × 1.935 ≈ 9.19, while block 9 is nine blocks off, beyond 7.75, hence
            // 0.
            assertEquals(15 - 3 * FALLOFF, LdlEntityLightSources.sampleAt(3, 64, 0), 1e-9);
            assertEquals(0.0, LdlEntityLightSources.sampleAt(9, 64, 0));
            // Block (22, 66, 0) centres two blocks above the segment from x 20.5 to 24.5, so 12 -
            // 2 × FALLOFF ≈ 8.13.
            assertEquals(12 - 2 * FALLOFF, ExternalBehaviorLights.sampleAt(22, 66, 0, cursor, null), 1e-9);
            // The contraption at x 40 lights this spot in LambDynamicLights, yet the external
            // sampler must read 0.
            assertEquals(0.0, ExternalBehaviorLights.sampleAt(40, 64, 0, cursor, null));
            BlockPos at = new BlockPos(21, 64, 0);
            assertEquals(LambDynLights.get().getDynamicLightLevel(at), LambEngineBridge.sampleAt(at));
            // (21, 64, 0) lies on the segment, so the full 12 is read.
            assertEquals(12.0, LambEngineBridge.sampleAt(at), 1e-9);
        } finally {
            LambDynLights.get().removeLightSource(bearer);
            LambDynLights.get().remove(line);
            DynWorld.close(level);
        }
    }

    @Test
    void wallsBlockEntityLight() {
        ClientLevel level = DynWorld.open();
        DynWorld.Bearer bearer = new DynWorld.Bearer(level, 0.5, 64.5, 0.5, 15);
        DynWorld.Bearer sealed = new DynWorld.Bearer(level, 0.5, 64.5, 20.5, 15);
        LambDynLights.get().addLightSource(bearer);
        LambDynLights.get().addLightSource(sealed);
        try {
            // A 3x3 wall at x = 2 in front of the first light; the second walled in on all six sides.
            for (int y = 63; y <= 65; y++) {
                for (int z = -1; z <= 1; z++) {
                    level.setBlock(new BlockPos(2, y, z), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
                }
            }
            for (BlockPos wall : new BlockPos[] {new BlockPos(1, 64, 20), new BlockPos(-1, 64, 20), new BlockPos(0, 63, 20),
                    new BlockPos(0, 65, 20), new BlockPos(0, 64, 21), new BlockPos(0, 64, 19)}) {
                level.setBlock(wall, Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            }
            DynWorld.tick(level);
            // Where the mixin hands on LambDynamicLights' level for an entity entry.
            SpatialLookupEntityEntry entry = new SpatialLookupEntityEntry(bearer);
            // Behind is past the wall on the light's axis; aside is three blocks off the other way
            // with nothing between, so occlusion must leave it unchanged.
            BlockPos behind = new BlockPos(3, 64, 0);
            BlockPos aside = new BlockPos(0, 64, 3);
            double open = entry.getDynamicLightLevel(behind);
            double seen = LdlEntityOcclusion.occlude(entry, open, behind);
            // The wall must take off more than one level without reaching zero; the message shows
            // both values if it fails.
            assertTrue(seen > 0 && seen < open - 1, open + " -> " + seen);
            assertEquals(entry.getDynamicLightLevel(aside), LdlEntityOcclusion.occlude(entry, entry.getDynamicLightLevel(aside), aside));
            SpatialLookupEntityEntry walledIn = new SpatialLookupEntityEntry(sealed);
            BlockPos outside = new BlockPos(0, 64, 22);
            assertTrue(walledIn.getDynamicLightLevel(outside) > 0);
            // Enclosed on all six faces, so the result is 0 although the unoccluded level outside
            // is positive.
            assertEquals(0.0, LdlEntityOcclusion.occlude(walledIn, walledIn.getDynamicLightLevel(outside), outside));
        } finally {
            LambDynLights.get().removeLightSource(bearer);
            LambDynLights.get().removeLightSource(sealed);
            DynWorld.close(level);
        }
    }
}
