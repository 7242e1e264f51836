/*
 * Feeds Sable sub-level block changes into per-side dirty trackers. Each change is keyed by the
 * sub-level's unique id and the changed position, packed with BlockPos.asLong.
 */
package xyz.telleza.contraptionlights.mixin;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.sable.SableDirtyTracker;
import xyz.telleza.contraptionlights.sable.SableServerDirtyTracker;

/**
 * Records block changes inside sub-level plots via
 * {@code LevelPlot.onBlockChange}. Client-side changes go to
 * {@link SableDirtyTracker}, server-side ones to {@link SableServerDirtyTracker}.
 */
@SuppressWarnings("UnusedMixin")
@Mixin(targets = "dev.ryanhcode.sable.sublevel.plot.LevelPlot", remap = false)
public class LevelPlotMixin {

    /**
     * Runs at TAIL, after onBlockChange's own body. Remapping is off because the target is looked
     * up by its plain name.
     */
    @Inject(method = "onBlockChange", at = @At("TAIL"), remap = false)
    private void contraptionlights$markDirty(BlockPos pos, BlockState newBlock, CallbackInfo ci) {
        SubLevel subLevel = ((LevelPlot) (Object) this).getSubLevel();
        // A plot with no sub-level has no id to key the change by, so nothing is recorded.
        if (subLevel == null) return;

        // The sub-level's own level decides the side, so the client and server trackers never
        // receive each other's changes.
        if (subLevel.getLevel().isClientSide()) {
            SableDirtyTracker.recordChange(subLevel.getUniqueId(), pos.asLong());
        } else {
            SableServerDirtyTracker.recordChange(subLevel.getUniqueId(), pos.asLong());
        }
    }
}
