/*
 * Forwards each LevelRenderer.blockChanged call to WorldWalls, passing the level, position, and
 * old and new states. The flags argument is not forwarded. Injecting at HEAD means WorldWalls sees
 * the change before the renderer's own handling of it runs.
 */
package xyz.telleza.contraptionlights.mixin.lamb;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.occlusion.WorldWalls;

/** Reports every block change the renderer sees to {@link WorldWalls}. */
@Mixin(LevelRenderer.class)
public abstract class WorldWallChangeMixin {
    @Inject(method = "blockChanged", at = @At("HEAD"))
    private void contraptionlights$wallChanged(BlockGetter level, BlockPos pos,
            BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        WorldWalls.blockChanged(level, pos, oldState, newState);
    }
}
