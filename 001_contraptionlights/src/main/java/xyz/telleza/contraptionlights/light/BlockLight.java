package xyz.telleza.contraptionlights.light;

import net.minecraft.world.level.block.state.BlockState;

public final class BlockLight {

    private BlockLight() {
    }

    /**
     * Light that the state itself emits, independent of position or block entity.
     */
    public static int intrinsicEmission(final BlockState state) {
        return state.getLightEmission();
    }
}
