// Stand-in for Sable's SubLevelContainer: a level's sub-levels, each given its own square of plot chunks.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public abstract class SubLevelContainer<T extends SubLevel> {
    private static final Map<Level, SubLevelContainer<?>> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final ChunkPos origin;
    private final int plotChunks;
    private final int gridSide;
    private final List<T> subLevels = new ArrayList<>();

    protected SubLevelContainer(Level level, ChunkPos origin, int plotChunks, int gridSide) {
        this.origin = origin;
        this.plotChunks = plotChunks;
        this.gridSide = gridSide;
        CONTAINERS.put(level, this);
    }

    public static SubLevelContainer<?> getContainer(Level level) {
        return CONTAINERS.get(level);
    }

    public static ClientSubLevelContainer getContainer(ClientLevel level) {
        return CONTAINERS.get(level) instanceof ClientSubLevelContainer container ? container : null;
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return CONTAINERS.get(level) instanceof ServerSubLevelContainer container ? container : null;
    }

    public List<T> getAllSubLevels() {
        return subLevels;
    }

    public boolean inBounds(ChunkPos pos) {
        int span = plotChunks * gridSide;
        return pos.x >= origin.x && pos.x < origin.x + span && pos.z >= origin.z && pos.z < origin.z + span;
    }

    public LevelPlot getPlot(ChunkPos pos) {
        if (!inBounds(pos)) return null;
        for (T subLevel : subLevels) {
            if (subLevel.getPlot().contains(pos)) return subLevel.getPlot();
        }
        return null;
    }

    public T allocate(UUID id) {
        int index = subLevels.size();
        if (index >= gridSide * gridSide) throw new IllegalStateException("No free plot");
        int minX = origin.x + (index % gridSide) * plotChunks;
        int minZ = origin.z + (index / gridSide) * plotChunks;
        T subLevel = create(id, new ChunkPos(minX, minZ), new ChunkPos(minX + plotChunks - 1, minZ + plotChunks - 1));
        subLevels.add(subLevel);
        return subLevel;
    }

    protected abstract T create(UUID id, ChunkPos minChunk, ChunkPos maxChunk);
}
