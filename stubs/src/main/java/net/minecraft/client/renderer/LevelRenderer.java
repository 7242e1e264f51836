// Stand-in for Minecraft's LevelRenderer: packed light lookups and the sections marked for rebuild.
package net.minecraft.client.renderer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer {
    private final LongSet dirtySections = new LongOpenHashSet();

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return getLightColor(level, level.getBlockState(pos), pos);
    }

    /**
     * There is no emissive check here, whereas Minecraft gives full brightness for a state that
     * renders as emissive.
     */
    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), state.getLightEmission(level, pos));
        return block << 4 | sky << 20;
    }

    public void setLevel(ClientLevel level) {
        dirtySections.clear();
    }

    public void allChanged() {
        dirtySections.clear();
    }

    public void blockChanged(BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        for (int z = pos.getZ() - 1; z <= pos.getZ() + 1; z++) {
            for (int x = pos.getX() - 1; x <= pos.getX() + 1; x++) {
                for (int y = pos.getY() - 1; y <= pos.getY() + 1; y++) {
                    setSectionDirty(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(y),
                            SectionPos.blockToSectionCoord(z), (flags & 8) != 0);
                }
            }
        }
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        setSectionDirty(sectionX, sectionY, sectionZ, false);
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread) {
        dirtySections.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    /**
     * Minecraft has no such method; it reads back the sections recorded by setSectionDirty.
     */
    public boolean isSectionDirty(int sectionX, int sectionY, int sectionZ) {
        return dirtySections.contains(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }
}
