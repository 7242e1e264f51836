/*
 * After each block change in a Sable level plot, records the changed position, packed as a long,
 * against the owning sub-level's unique id. Client-side sub-levels report to SableDirtyTracker and
 * server-side ones to SableServerDirtyTracker, which keeps the two sides' dirty records separate.
 */
package xyz.telleza.contraptionlights.mixin.sable;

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

@Mixin(targets = "dev.ryanhcode.sable.sublevel.plot.LevelPlot", remap = false)
public class LevelPlotMixin {
    @Inject(method = "onBlockChange", at = @At("TAIL"), remap = false)
    private void contraptionlights$markDirty(final BlockPos pos, final BlockState state,
                                             final CallbackInfo ci) {
        final SubLevel subLevel = ((LevelPlot) (Object) this).getSubLevel();
        // A plot with no sub-level has no id to record under, so the change is dropped.
        if (subLevel == null) {
            return;
        }
        if (subLevel.getLevel().isClientSide()) {
            SableDirtyTracker.recordChange(subLevel.getUniqueId(), pos.asLong());
        } else {
            SableServerDirtyTracker.recordChange(subLevel.getUniqueId(), pos.asLong());
        }
    }
}
