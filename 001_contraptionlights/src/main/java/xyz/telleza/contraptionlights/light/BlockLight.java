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

    /**
     * Cheap test that the state may emit light somewhere: it emits by itself, or its light depends on
     * position (block entity, auxiliary light), so callers must still ask {@code getLightEmission(level, pos)}.
     */
    public static boolean mayEmit(final BlockState state) {
        return intrinsicEmission(state) > 0 || state.hasDynamicLightEmission();
    }
}
