// Stand-in for Accessories' SlotEntryReference: only the members this project calls.
package io.wispforest.accessories.api.slot;

import net.minecraft.world.item.ItemStack;

public record SlotEntryReference(String slotName, ItemStack stack) {
}
