/*
 * Wraps both brightness getters of Sable's single-block sub-level wrapper, for either light layer.
 * Each wrapper first computes the original result, then returns zero if the wrapper's global
 * position lies in a sealed light space. The seal check runs only for nonzero results. It ignores
 * the queried pos and always uses globalPos.
 */
package xyz.telleza.contraptionlights.mixin.sable;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.sublevel.render.vanilla.SingleBlockSubLevelWrapper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

import xyz.telleza.contraptionlights.light.LightSpace;

/**
 * Reports zero world light for a single-block sub-level whose global position lies inside an
 * active sealed light space.
 */
@Mixin(SingleBlockSubLevelWrapper.class)
public abstract class SingleBlockSealedLightMixin {
    /**
     * A mutable position, so each check reads its coordinates as they are at call time.
     */
    @Shadow @Final private BlockPos.MutableBlockPos globalPos;

    @WrapMethod(method = "getBrightness")
    private int contraptionlights$sealWorldLight(LightLayer type, BlockPos pos,
            Operation<Integer> original) {
        int value = original.call(type, pos);
        return value > 0 && contraptionlights$sealed() ? 0 : value;
    }

    @WrapMethod(method = "getRawBrightness")
    private int contraptionlights$sealRawWorldLight(BlockPos pos, int darkening,
            Operation<Integer> original) {
        int value = original.call(pos, darkening);
        return value > 0 && contraptionlights$sealed() ? 0 : value;
    }

    @Unique
    private boolean contraptionlights$sealed() {
        // isActive is tested first so atBlock is skipped when no space is active. Any nonzero
        // atBlock result counts as sealed.
        return LightSpace.isActive() && LightSpace.atBlock(globalPos.getX(), globalPos.getY(),
                globalPos.getZ()) != 0L;
    }
}
