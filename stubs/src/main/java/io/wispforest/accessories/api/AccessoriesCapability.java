// Stand-in for Accessories' AccessoriesCapability: only the members this project calls, plus the host's way to equip.
package io.wispforest.accessories.api;

import io.wispforest.accessories.api.slot.SlotEntryReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class AccessoriesCapability {
    private static final Map<LivingEntity, AccessoriesCapability> CAPABILITIES = new WeakHashMap<>();

    private final List<SlotEntryReference> equipped = new ArrayList<>();

    private AccessoriesCapability() {
    }

    public static synchronized Optional<AccessoriesCapability> getOptionally(LivingEntity entity) {
        return Optional.ofNullable(CAPABILITIES.get(entity));
    }

    /** The entity's capability, created on first use. */
    public static synchronized AccessoriesCapability getOrCreate(LivingEntity entity) {
        return CAPABILITIES.computeIfAbsent(entity, e -> new AccessoriesCapability());
    }

    public void equip(String slotName, ItemStack stack) {
        this.equipped.add(new SlotEntryReference(slotName, stack));
    }

    public List<SlotEntryReference> getAllEquipped() {
        return List.copyOf(this.equipped);
    }
}
