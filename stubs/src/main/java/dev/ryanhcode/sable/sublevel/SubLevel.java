// Stand-in for Sable's SubLevel: a moving piece of the level, its plot and its poses.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class SubLevel {
    private final Level level;
    private final UUID uniqueId;
    private final Pose3d logicalPose = new Pose3d();
    private final Pose3d lastPose = new Pose3d();
    protected LevelPlot plot;

    protected SubLevel(Level level, UUID uniqueId) {
        this.level = level;
        this.uniqueId = uniqueId;
    }

    public Level getLevel() {
        return level;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3d logicalPose() {
        return logicalPose;
    }

    public Pose3d lastPose() {
        return lastPose;
    }
}
