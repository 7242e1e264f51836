// Stand-in for Create's PlacardBlockEntity: holds the framed item, set directly or read from its "Item" tag.
package com.simibubi.create.content.decoration.placard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PlacardBlockEntity extends BlockEntity {
    private ItemStack heldItem = ItemStack.EMPTY;

    public PlacardBlockEntity() {
    }

    public PlacardBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public ItemStack getHeldItem() {
        return heldItem;
    }

    public void setHeldItem(ItemStack heldItem) {
        this.heldItem = heldItem;
    }

    /**
     * Reads only the item id, giving one item without components; Create parses the whole stack.
     */
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        ResourceLocation id = tag.contains("Item") ? ResourceLocation.tryParse(tag.getCompound("Item").getString("id")) : null;
        heldItem = id == null ? ItemStack.EMPTY
                : BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }
}
