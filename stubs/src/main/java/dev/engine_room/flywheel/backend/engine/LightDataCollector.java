// Stand-in for Flywheel's LightDataCollector: writes a section's solid bits and packed light bytes (18x18x18 with a border) to memory.
package dev.engine_room.flywheel.backend.engine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

import org.lwjgl.system.MemoryUtil;

public class LightDataCollector {
    private final BlockAndTintGetter level;

    public LightDataCollector(BlockAndTintGetter level) {
        this.level = level;
    }

    public void collectSection(long ptr, long section) {
        MemoryUtil.memSet(ptr, 0, LightStorage.SOLID_SIZE_BYTES);
        int baseX = SectionPos.sectionToBlockCoord(SectionPos.x(section));
        int baseY = SectionPos.sectionToBlockCoord(SectionPos.y(section));
        int baseZ = SectionPos.sectionToBlockCoord(SectionPos.z(section));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int index = 0;
        for (int y = -1; y <= 16; y++) {
            for (int z = -1; z <= 16; z++) {
                for (int x = -1; x <= 16; x++, index++) {
                    pos.set(baseX + x, baseY + y, baseZ + z);
                    int block = level.getBrightness(LightLayer.BLOCK, pos);
                    int sky = level.getBrightness(LightLayer.SKY, pos);
                    MemoryUtil.memPutByte(ptr + LightStorage.SOLID_SIZE_BYTES + index, (byte) ((block & 0xF) | (sky & 0xF) << 4));
                    if (level.getBlockState(pos).canOcclude()) {
                        long word = ptr + (index >>> 5) * (long) Integer.BYTES;
                        MemoryUtil.memPutInt(word, MemoryUtil.memGetInt(word) | 1 << (index & 31));
                    }
                }
            }
        }
    }
}
