package xyz.telleza.contraptionlights.mixin.framedblocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.api.ContraptionLightsApi;

/**
 * On the client, restores a Framed Blocks block entity's light into the aux light channel when it loads, and
 * reports a light color change when a data packet arrives for a lit block.
 *
 * The target is not remapped, so every member here uses remap = false.
 */
@Mixin(targets = "xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity", remap = false)
public abstract class FramedBlockEntityLightMixin {
    @Shadow(remap = false)
    protected abstract int getLightValue();

    /**
     * Client only: reapplies the block's light value to the aux light channel after loading, so
     * the block emits light on the client.
     */
    @Inject(method = "onLoad()V", at = @At("TAIL"), remap = false)
    private void contraptionlights$restoreClientLight(CallbackInfo ci) {
        BlockEntity self = (BlockEntity) (Object) this;
        Level level = self.getLevel();
        if (level == null || !level.isClientSide()) {
            return;
        }
        BlockPos pos = self.getBlockPos();
        AuxiliaryLightManager lights = level.getAuxLightManager(pos);
        if (lights == null) {
            return;
        }
        // A value of 0 is written too when it differs, which clears a stale light.
        int light = getLightValue();
        // Written only on a difference, so an unchanged value causes no aux light update.
        if (lights.getLightAt(pos) != light) {
            lights.setLightAt(pos, light);
        }
    }

    @Inject(method = "onDataPacket", at = @At("TAIL"), remap = false)
    private void contraptionlights$recolor(CallbackInfo ci) {
        BlockEntity self = (BlockEntity) (Object) this;
        Level level = self.getLevel();
        // Only lit blocks report; an unlit block has no light color to change.
        if (level != null && level.isClientSide() && getLightValue() > 0) {
            // The synced data may change the color of this block's light.
            ContraptionLightsApi.lightColorChanged(level, self.getBlockPos());
        }
    }
}
