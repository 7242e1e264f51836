// Stand-in for Curios' CuriosApi: only the members this project calls, plus the host's way to give an entity an inventory.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static synchronized Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.ofNullable(INVENTORIES.get(entity));
    }

    /** Gives {@code entity} a Curios inventory; null takes it away. */
    public static synchronized void setCuriosInventory(LivingEntity entity, ICuriosItemHandler inventory) {
        if (inventory == null) {
            INVENTORIES.remove(entity);
        } else {
            INVENTORIES.put(entity, inventory);
        }
    }
}
