/*
 * Runs at the head of NeoForge's auxiliary setLightAt, before the new value is stored. When the
 * old and incoming values differ, it passes the owning chunk's level and the position to
 * SubLevelLightRefresh.markChanged.
 */
package xyz.telleza.contraptionlights.mixin.sable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.world.LevelChunkAuxiliaryLightManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.sable.SubLevelLightRefresh;

/**
 * Marks the owning sub-level changed when an auxiliary light value is overwritten with a
 * different value.
 */
@Mixin(LevelChunkAuxiliaryLightManager.class)
public abstract class SubLevelAuxLightMixin {
    @Shadow @Final private LevelChunk owner;

    @Shadow public abstract int getLightAt(BlockPos pos);

    @Inject(method = "setLightAt", at = @At("HEAD"))
    private void contraptionlights$markSubLevel(BlockPos pos, int light, CallbackInfo ci) {
        // The incoming value is clamped before comparing. For example, setting 20 over a stored 15
        // compares 15 with 15 and returns.
        if (getLightAt(pos) == Mth.clamp(light, 0, 15)) return;
        Level level = owner.getLevel();
        // immutable() keeps the recorded position from changing if the caller reuses a mutable
        // BlockPos. A chunk with no level is skipped.
        if (level != null) SubLevelLightRefresh.markChanged(level, pos.immutable());
    }
}
