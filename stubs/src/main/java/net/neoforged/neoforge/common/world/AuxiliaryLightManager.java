// Stand-in for NeoForge's AuxiliaryLightManager: extra block light stored per position.
package net.neoforged.neoforge.common.world;

import net.minecraft.core.BlockPos;

public interface AuxiliaryLightManager {
    void setLightAt(BlockPos pos, int value);

    int getLightAt(BlockPos pos);
}
