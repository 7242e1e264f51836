/*
 * Drives, only through posted NeoForge events, the server manager that mirrors light sources on a
 * Sable sub-level into LIGHT blocks in the host level. A ship is allocated in a plot at chunk
 * (1000, 1000), lamps are placed on it, and its pose maps plot positions to world ones, after
 * which each LevelTickEvent.Post places, keeps or removes light blocks. SableLightBlockStore keeps
 * the placed positions in the shared save map, so they outlive an unload and a restart. The server
 * flag enableSubLevelLightBlock switches the whole feature, and the finally block puts it back
 * off.
 */
package xyz.telleza.contraptionlights.sable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.telleza.contraptionlights.sable.SableTestWorld.place;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

class SableServerLightBlockManagerTest {

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    @Test
    void subLevelLampPlacesASavedLightBlockAndTakesItAway() {
        // This one map backs both ServerLevel instances, so data saved by the first level is what
        // the restarted one reads.
        Map<String, CompoundTag> save = new HashMap<>();
        ServerLevel level = new ServerLevel(Level.OVERWORLD, save);
        ServerSubLevelContainer container = new ServerSubLevelContainer(level, new ChunkPos(1000, 1000), 4, 2);
        ServerSubLevel ship = container.allocate(UUID.randomUUID());
        // With rotation point 16010.5 and position 100.5 the offset in x is -15910, so plot x
        // 16010 lands on world 100 and 16012 on 102; y 64 lands on 70 the same way.
        BlockPos lamp = new BlockPos(16010, 64, 16010);
        place(ship, lamp, Blocks.SEA_LANTERN.defaultBlockState());
        place(ship, new BlockPos(16012, 64, 16010), Blocks.SOUL_LANTERN.defaultBlockState());
        ship.logicalPose().rotationPoint().set(16010.5, 64.5, 16010.5);
        ship.logicalPose().position().set(100.5, 70.5, 100.5);
        // The flag must be on before the tick, or the manager places nothing.
        ContraptionLightsConfigs.server().enableSubLevelLightBlock.set(true);
        try {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            // The light block takes the lamp's own brightness: 15 for a sea lantern and 10 for a
            // soul lantern.
            assertEquals(15, level.getBlockState(new BlockPos(100, 70, 100)).getValue(LightBlock.LEVEL));
            assertEquals(10, level.getBlockState(new BlockPos(102, 70, 100)).getValue(LightBlock.LEVEL));
            SableLightBlockStore store = SableLightBlockStore.get(level);
            // The new positions mark the store dirty, so the data storage will write it out on
            // save.
            assertTrue(store.isDirty());
            long[] saved = store.save(new CompoundTag(), null).getLongArray("Positions");
            // Both arrays are sorted because the store's order is not part of what is checked.
            java.util.Arrays.sort(saved);
            long[] expected = {new BlockPos(100, 70, 100).asLong(), new BlockPos(102, 70, 100).asLong()};
            java.util.Arrays.sort(expected);
            assertArrayEquals(expected, saved);

            // After the level is unloaded and ticks again, the store still knows its blocks: the lamp going
            // takes its light block with it, the other one stays.
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            // Setting air through place records the change, so the next tick sees that the lamp
            // has gone.
            place(ship, lamp, Blocks.AIR.defaultBlockState());
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            assertTrue(level.getBlockState(new BlockPos(100, 70, 100)).isAir());
            assertTrue(level.getBlockState(new BlockPos(102, 70, 100)).is(Blocks.LIGHT));
            // Only the soul lantern's light block remains recorded after the lamp is removed.
            assertArrayEquals(new long[] {new BlockPos(102, 70, 100).asLong()},
                    store.save(new CompoundTag(), null).getLongArray("Positions"));

            // Turned off on the server, every light block placed is removed.
            ContraptionLightsConfigs.server().enableSubLevelLightBlock.set(false);
            // A tick with the flag off clears the light block that is still recorded.
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            assertTrue(level.getBlockState(new BlockPos(102, 70, 100)).isAir());

            // Placed again and saved, then the server restarts without the ship: the light block it left goes.
            ContraptionLightsConfigs.server().enableSubLevelLightBlock.set(true);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            // Writing the data storage now puts the store's positions into the shared save map
            // before the level is unloaded.
            level.getDataStorage().save();
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            ServerLevel restarted = new ServerLevel(Level.OVERWORLD, save);
            // The stand-in keeps no chunks, so the block is put back as its chunk would load it.
            restarted.setBlock(new BlockPos(102, 70, 100), level.getBlockState(new BlockPos(102, 70, 100)), Block.UPDATE_ALL);
            // The new container allocates no ship, so the saved light block has no lamp behind it
            // on the next tick.
            new ServerSubLevelContainer(restarted, new ChunkPos(1000, 1000), 4, 2);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(restarted));
            assertTrue(restarted.getBlockState(new BlockPos(102, 70, 100)).isAir());
        } finally {
            // Switching the flag off and unloading the level leave no light blocks or store behind
            // for other tests.
            ContraptionLightsConfigs.server().enableSubLevelLightBlock.set(false);
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
    }
}
