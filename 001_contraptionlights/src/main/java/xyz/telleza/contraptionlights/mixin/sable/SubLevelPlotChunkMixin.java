/*
 * After ClientLevel.onChunkLoaded finishes, looks up the client's sub-level container. If the
 * chunk lies within its bounds, it finds the plot at that chunk and the plot's sub-level. It then
 * records a reload for that sub-level's unique id in SableDirtyTracker.
 */
package xyz.telleza.contraptionlights.mixin.sable;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.sable.SableDirtyTracker;

/** Records a reload for the sub-level whose plot a newly loaded client chunk belongs to. */
@Mixin(value = ClientLevel.class)
public abstract class SubLevelPlotChunkMixin {

    @Inject(method = "onChunkLoaded", at = @At("TAIL"))
    private void contraptionlights$rescanPlot(ChunkPos pos, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a ClientLevel subtype
        // at compile time.
        ClientSubLevelContainer container = SubLevelContainer.getContainer((ClientLevel) (Object) this);
        if (container == null || !container.inBounds(pos)) return;
        LevelPlot plot = container.getPlot(pos);
        // A null at any step ends the handler without recording. That covers no container, a chunk
        // outside its bounds, no plot, or a plot without a sub-level.
        SubLevel subLevel = plot != null ? plot.getSubLevel() : null;
        if (subLevel != null) SableDirtyTracker.recordReload(subLevel.getUniqueId());
    }
}
