package xyz.telleza.contraptionlights.compat;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** Walks the stacks in an entity's equipped Curios slots. */
public final class CuriosSlots {

    private CuriosSlots() {}

    /**
     * Hands the {@code out} consumer the stack in every equipped Curios slot of
     * {@code living}, empty ones included; does nothing when the entity has no
     * Curios inventory.
     */
    public static void forEachEquipped(LivingEntity living, Consumer<ItemStack> out) {
        Optional<ICuriosItemHandler> inventory = CuriosApi.getCuriosInventory(living);
        // If the entity has no Curios inventory, return without calling the consumer at all.
        if (inventory.isEmpty()) return;
        IItemHandlerModifiable equipped = inventory.get().getEquippedCurios();
        // The slot count is read once before the loop, and every index from 0 to n-1 is visited,
        // empty stacks included.
        for (int i = 0, n = equipped.getSlots(); i < n; i++) {
            out.accept(equipped.getStackInSlot(i));
        }
    }
}
