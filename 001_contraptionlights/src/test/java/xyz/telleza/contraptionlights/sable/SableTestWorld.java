package xyz.telleza.contraptionlights.sable;

import dev.lambdaurora.lambdynlights.LambDynLights;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** A client world with Sable sub-levels, loaded, ticked and unloaded as the game does. */
public final class SableTestWorld implements AutoCloseable {
    /** Plot chunks start at chunk (1000, 1000), four chunks a side: blocks 16000..16063 for the first. */
    final ClientLevel level = new ClientLevel();
    final ClientSubLevelContainer container = new ClientSubLevelContainer(level, new ChunkPos(1000, 1000), 4, 2);

    SableTestWorld() {
        Minecraft.getInstance().level = level;
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }

    ClientSubLevel subLevel() {
        ClientSubLevel subLevel = container.allocate(UUID.randomUUID());
        subLevel.setFinalized(true);
        return subLevel;
    }

    /** A block change on a plot: the level, Sable's plot bounds, then what LevelPlotMixin records at its tail. */
    public static void place(SubLevel subLevel, BlockPos pos, BlockState state) {
        subLevel.getLevel().setBlock(pos, state, 3);
        subLevel.getPlot().onBlockChange(pos, state);
        if (subLevel.getLevel().isClientSide()) {
            SableDirtyTracker.recordChange(subLevel.getUniqueId(), pos.asLong());
        } else {
            SableServerDirtyTracker.recordChange(subLevel.getUniqueId(), pos.asLong());
        }
    }

    /** One client tick: the level tick event, then LambDynamicLights polling its behaviours. */
    void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        LambDynLights.get().updateAll();
    }

    static double light(int x, int y, int z) {
        return LambDynLights.get().lightAtPos(new BlockPos(x, y, z));
    }

    @Override
    public void close() {
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        LambDynLights.get().updateAll();
        Minecraft.getInstance().level = null;
    }
}
