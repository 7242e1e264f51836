/*
 * Keeps the auxiliary light at a Create placard in step with the item it holds. The light is
 * recomputed after the held item is set and after the block entity is read from tag data,
 * including client packets. WrappedBlockLight.itemLight turns the held item into a light value,
 * and that value is written to the level's auxiliary light manager at the placard's own position.
 */
package xyz.telleza.contraptionlights.mixin.create;

import com.simibubi.create.content.decoration.placard.PlacardBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.WrappedBlockLight;

@Mixin(PlacardBlockEntity.class)
public abstract class PlacardBlockEntityLightMixin {

    @Shadow
    public abstract ItemStack getHeldItem();

    @Inject(method = "setHeldItem", at = @At("TAIL"))
    private void contraptionlights$onSetHeldItem(final ItemStack heldItem, final CallbackInfo ci) {
        this.contraptionlights$updateLight();
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void contraptionlights$onRead(final CompoundTag tag,
                                          final HolderLookup.Provider registries,
                                          final boolean clientPacket, final CallbackInfo ci) {
        this.contraptionlights$updateLight();
    }

    private void contraptionlights$updateLight() {
        final BlockEntity self = (BlockEntity) (Object) this;
        final Level level = self.getLevel();
        // A block entity read before it is placed in a level has no level yet, so there is no
        // light manager to update and the call does nothing.
        if (level == null) {
            return;
        }
        final BlockPos pos = self.getBlockPos();
        final AuxiliaryLightManager lightManager = level.getAuxLightManager(pos);
        // getAuxLightManager can return null for a position, in which case the update is skipped
        // rather than failing.
        if (lightManager != null) {
            lightManager.setLightAt(pos, WrappedBlockLight.itemLight(this.getHeldItem()));
        }
    }
}
