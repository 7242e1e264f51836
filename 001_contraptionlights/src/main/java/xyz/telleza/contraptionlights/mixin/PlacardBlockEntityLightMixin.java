/*
 * Both hooks lead into one helper. It writes WrappedBlockLight.itemLight of the held item into the
 * level's AuxiliaryLightManager at the placard's own position. An item with no block yields
 * emission 0, so the stored light is set to 0 rather than left at an earlier value.
 */
package xyz.telleza.contraptionlights.mixin;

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
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.WrappedBlockLight;

/**
 * Makes a placard emit the light of its framed item's block: whenever the held
 * item is set or read, the level's auxiliary light at the placard is updated.
 */
@SuppressWarnings("UnusedMixin")
@Mixin(PlacardBlockEntity.class)
public abstract class PlacardBlockEntityLightMixin {

    @Shadow
    public abstract ItemStack getHeldItem();

    @Inject(method = "setHeldItem", at = @At("TAIL"))
    private void contraptionlights$onSetHeldItem(ItemStack heldItem, CallbackInfo ci) {
        contraptionlights$updateLight();
    }

    /**
     * read also takes a clientPacket flag, so data received over the network as well as loaded
     * data passes through here and refreshes the light.
     */
    @Inject(method = "read", at = @At("TAIL"))
    private void contraptionlights$onRead(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        contraptionlights$updateLight();
    }

    @Unique
    private void contraptionlights$updateLight() {
        // The double cast reaches the BlockEntity methods that this class cannot call on itself.
        BlockEntity self = (BlockEntity) (Object) this;

        Level level = self.getLevel();
        // With no level yet, there is no light manager to write to, so nothing is done.
        if (level == null) return;

        BlockPos pos = self.getBlockPos();

        AuxiliaryLightManager lightManager = level.getAuxLightManager(pos);
        // With no manager at this position, the light is left unset.
        if (lightManager == null) return;

        lightManager.setLightAt(pos, WrappedBlockLight.itemLight(getHeldItem()));
    }
}
