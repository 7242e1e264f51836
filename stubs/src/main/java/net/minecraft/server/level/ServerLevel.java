// Stand-in for Minecraft's ServerLevel: only the members this project calls, and its save's data folder.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;

    public ServerLevel() {
        this(OVERWORLD);
    }

    public ServerLevel(ResourceKey<Level> dimension) {
        this(dimension, new HashMap<>());
    }

    /** A level of a save whose data folder (saved data by name) it reads from and saves into. */
    public ServerLevel(ResourceKey<Level> dimension, Map<String, CompoundTag> dataFolder) {
        super(false, dimension);
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }
}
