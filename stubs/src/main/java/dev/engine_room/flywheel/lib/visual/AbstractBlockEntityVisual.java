// Stand-in for Flywheel's AbstractBlockEntityVisual: a block entity's visual and the light it bakes into its instances.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.lib.instance.FlatLit;

import java.util.Iterator;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class AbstractBlockEntityVisual<T extends BlockEntity> {
    protected final T blockEntity;
    protected final BlockPos pos;
    protected final Level level;

    protected AbstractBlockEntityVisual(T blockEntity) {
        this.blockEntity = blockEntity;
        this.pos = blockEntity.getBlockPos();
        this.level = blockEntity.getLevel();
    }

    protected int computePackedLight() {
        return LevelRenderer.getLightColor(level, pos);
    }

    /**
     * Flywheel's relight also marks each lit instance changed, while these stub overloads only
     * call light on it.
     */
    protected void relight(BlockPos pos, FlatLit... instances) {
        int light = LevelRenderer.getLightColor(level, pos);
        for (FlatLit instance : instances) {
            if (instance != null) instance.light(light);
        }
    }

    protected void relight(BlockPos pos, Iterator<? extends FlatLit> instances) {
        int light = LevelRenderer.getLightColor(level, pos);
        while (instances.hasNext()) {
            FlatLit instance = instances.next();
            if (instance != null) instance.light(light);
        }
    }

    protected void relight(BlockPos pos, Iterable<? extends FlatLit> instances) {
        int light = LevelRenderer.getLightColor(level, pos);
        for (FlatLit instance : instances) {
            if (instance != null) instance.light(light);
        }
    }
}
