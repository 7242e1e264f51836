/*
 * Wraps Sable's sub-level sky light computation. The original value is computed first. When it is
 * positive, it becomes zero if SubLevelEnclosures reports a nonzero host space for this sub-level.
 */
package xyz.telleza.contraptionlights.mixin.sable;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import xyz.telleza.contraptionlights.sable.SubLevelEnclosures;

/** Drops a sub-level's sky light to zero while it sits inside an enclosed host space. */
@Mixin(value = ClientSubLevel.class)
public abstract class SubLevelSealedSkyMixin {
    /**
     * A scratch vector handed to hostSpace on every call, so this sub-level reuses one instance
     * instead of allocating each time.
     */
    @Unique
    private final Vector3d contraptionlights$center = new Vector3d();

    @WrapMethod(method = "computeSubLevelSkyLight")
    private int contraptionlights$darkenInSealedRoom(Pose3dc pose, Operation<Integer> original) {
        int sky = original.call(pose);
        if (sky <= 0) return sky;
        return SubLevelEnclosures.hostSpace((ClientSubLevel) (Object) this, contraptionlights$center) == 0L
                ? sky : 0;
    }
}
