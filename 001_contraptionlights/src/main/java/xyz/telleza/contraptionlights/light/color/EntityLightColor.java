/*
 * Picks a light hue for an entity in fixed priority: a burning entity takes the burning
 * definition's hue if nonzero; an item entity or item frame takes its shown stack; a living entity
 * takes its brightest carried stack; and the entity type's own definition is the final fallback. A
 * nonzero animated slot beats a packed colour everywhere. Item tints come from item definitions,
 * or else from a block item whose default state emits light. Both caches are keyed per type or
 * item and keep their entries until clear() runs.
 */
package xyz.telleza.contraptionlights.light.color;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import xyz.telleza.contraptionlights.compat.AccessoriesCompat;
import xyz.telleza.contraptionlights.compat.AccessoriesSlots;
import xyz.telleza.contraptionlights.compat.CuriosCompat;
import xyz.telleza.contraptionlights.compat.CuriosSlots;
import xyz.telleza.contraptionlights.light.BlockLight;

/**
 * Resolves the light hue of an entity: burning, the item it shows or carries, or its type's own
 * definition. Per-type and per-item tints are cached.
 */
public final class EntityLightColor {

    /** {@code color == null} means no tint colour of its own. */
    private record Tint(@Nullable float[] color, int animated, int emission) {

        /**
         * Restates the accessor so the nullable marker sits on its return type.
         */
        @Nullable
        public float[] color() {
            return color;
        }
    }

    /**
     * Cached for types and items with no tint, so misses are remembered as well; a
     * ConcurrentHashMap cannot store null values.
     */
    private static final Tint NONE = new Tint(null, 0, 0);

    private static final Map<EntityType<?>, Tint> TYPES = new ConcurrentHashMap<>();
    private static final Map<Item, Tint> ITEMS = new ConcurrentHashMap<>();

    private EntityLightColor() {
    }

    /** Drops the cached entity type and item tints. */
    public static void clear() {
        TYPES.clear();
        ITEMS.clear();
    }

    /** Hue (animated slot, else packed colour) for an entity, or 0. */
    public static int hueOf(Entity entity) {
        if (entity == null) {
            return 0;
        }
        // Fire takes priority over held or shown items only when the burning definition yields a
        // nonzero hue; otherwise resolution falls through.
        if (entity.isOnFire()) {
            LightColorDefinitions.EntityEntry burning = LightColorDefinitions.resolveBurning();
            if (burning != null) {
                int hue = hueOf(burning.color(), burning.animated());
                if (hue != 0) {
                    return hue;
                }
            }
        }

        // A zero hue from the stack does not end the lookup; it falls through to the type tint
        // below.
        if (entity instanceof ItemEntity item) {
            int hue = hueOfStack(item.getItem());
            if (hue != 0) {
                return hue;
            }
        } else if (entity instanceof ItemFrame frame) {
            int hue = hueOfStack(frame.getItem());
            if (hue != 0) {
                return hue;
            }
        } else if (entity instanceof LivingEntity living) {
            int hue = carriedHue(living);
            if (hue != 0) {
                return hue;
            }
        }

        Tint tint = typeTint(entity.getType());
        // NONE carries no colour and no animated slot, so it resolves to 0.
        return hueOf(tint.color(), tint.animated());
    }

    /** Keeps the hue of the tinted stack with the highest emission seen so far. */
    private static final class Brightest implements Consumer<ItemStack> {
        /**
         * Both fields start at 0, so a stack wins only when it has a colour and emission of at
         * least 1. Emissions of 10 then 12 keep the second stack, and a tie keeps the earlier one.
         */
        int hue;
        int emission;

        @Override
        public void accept(ItemStack stack) {
            if (stack == null || stack.isEmpty()) return;
            Tint tint = itemTint(stack.getItem());
            if (tint.color() != null && tint.emission() > emission) {
                emission = tint.emission();
                hue = hueOf(tint.color(), tint.animated());
            }
        }
    }

    /**
     * The scan order is vanilla slots, then Curios, then Accessories, and the strict comparison in
     * Brightest makes the earliest of equally bright stacks win.
     */
    private static int carriedHue(LivingEntity living) {
        // Every equipment slot, then Curios and Accessories slots when those mods are loaded;
        // the brightest tinted stack wins.
        Brightest brightest = new Brightest();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            brightest.accept(living.getItemBySlot(slot));
        }
        if (CuriosCompat.isLoaded()) {
            CuriosSlots.forEachEquipped(living, brightest);
        }
        if (AccessoriesCompat.isLoaded()) {
            AccessoriesSlots.forEachEquipped(living, brightest);
        }
        return brightest.hue;
    }

    private static int hueOfStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        Tint tint = itemTint(stack.getItem());
        return hueOf(tint.color(), tint.animated());
    }

    /**
     * Returns the animated slot when it is nonzero, otherwise the packed colour, or 0 when there
     * is no colour.
     */
    private static int hueOf(@Nullable float[] color, int animated) {
        if (animated != 0) {
            return animated;
        }
        return color == null ? 0 : ColorLightPayload.hueOf(color);
    }

    /**
     * Entity type tints store emission 0 because only their colour and animated slot are read.
     */
    private static Tint typeTint(EntityType<?> type) {
        return TYPES.computeIfAbsent(type, t -> {
            LightColorDefinitions.EntityEntry definition = LightColorDefinitions.resolveEntity(t);
            return definition == null ? NONE : new Tint(definition.color(), definition.animated(), 0);
        });
    }

    /**
     * An explicit item definition wins; otherwise a light-emitting block item borrows its block's
     * colour, animated slot and intrinsic emission.
     */
    private static Tint itemTint(Item item) {
        return ITEMS.computeIfAbsent(item, it -> {
            LightColorDefinitions.ItemEntry definition = LightColorDefinitions.resolveItem(it);
            if (definition != null) {
                return new Tint(definition.color(), definition.animated(), definition.emission());
            }
            BlockState lamp = lightBlock(it);
            if (lamp == null) {
                return NONE;
            }
            return new Tint(LightSourceColor.of(lamp), LightSourceColor.animatedSlot(lamp),
                    BlockLight.intrinsicEmission(lamp));
        });
    }

    /**
     * Only the block's default state is checked, so emission that depends on other state
     * properties is judged by that default.
     */
    @Nullable
    private static BlockState lightBlock(Item item) {
        if (item instanceof BlockItem blockItem) {
            BlockState state = blockItem.getBlock().defaultBlockState();
            return BlockLight.intrinsicEmission(state) > 0 ? state : null;
        }
        return null;
    }
}
