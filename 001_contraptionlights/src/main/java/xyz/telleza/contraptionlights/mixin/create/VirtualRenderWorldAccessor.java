package xyz.telleza.contraptionlights.mixin.create;

import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes Create's {@code externalPackedLight} field of a virtual render world.
 */
@Mixin(VirtualRenderWorld.class)
public interface VirtualRenderWorldAccessor {
    /**
     * Mixin generates this getter; the name must match Create's field exactly.
     */
    @Accessor("externalPackedLight")
    int contraptionlights$getExternalPackedLight();
}
