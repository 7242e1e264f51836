// Stand-in for Sable's ClientSubLevel: a client sub-level with its render data and its sky light scaling.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;

public class ClientSubLevel extends SubLevel {
    private final SubLevelRenderData renderData = new SubLevelRenderData();
    private boolean finalized;

    public ClientSubLevel(ClientLevel level, UUID uniqueId, ChunkPos minChunk, ChunkPos maxChunk) {
        super(level, uniqueId);
        this.plot = new ClientLevelPlot(this, minChunk, maxChunk);
    }

    @Override
    public ClientLevelPlot getPlot() {
        return (ClientLevelPlot) plot;
    }

    public SubLevelRenderData getRenderData() {
        return renderData;
    }

    public boolean isFinalized() {
        return finalized;
    }

    public void setFinalized(boolean finalized) {
        this.finalized = finalized;
    }

    public int scaleLightColor(int lightmap) {
        int sky = (lightmap >>> 16) * computeSubLevelSkyLight(logicalPose()) / 15;
        return (lightmap & 0xFFFF) | (sky << 16);
    }

    private int computeSubLevelSkyLight(Pose3dc pose) {
        BlockPos at = BlockPos.containing(pose.position().x(), pose.position().y(), pose.position().z());
        return getLevel().getBrightness(LightLayer.SKY, at);
    }
}
