package xyz.telleza.contraptionlights.compat;

import io.wispforest.accessories.api.AccessoriesCapability;
import io.wispforest.accessories.api.slot.SlotEntryReference;

import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Hands every stack equipped in an Accessories slot to a consumer; does nothing
 * when the entity has no Accessories capability.
 */
public final class AccessoriesSlots {

    private AccessoriesSlots() {}

    public static void forEachEquipped(LivingEntity living, Consumer<ItemStack> out) {
        AccessoriesCapability capability =
                AccessoriesCapability.getOptionally(living).orElse(null);
        // An entity without an Accessories capability has nothing equipped here, so the consumer
        // is never called for it.
        if (capability == null) return;
        for (SlotEntryReference entry : capability.getAllEquipped()) {
            out.accept(entry.stack());
        }
    }
}
