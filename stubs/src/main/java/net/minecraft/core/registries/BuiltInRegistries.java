// Stand-in for Minecraft's BuiltInRegistries: plain maps from ids to the registered values.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);

    static {
        // Registers the vanilla blocks, as the game's bootstrap does before any lookup; a plain read, as
        // Blocks.AIR is still null when Blocks itself started this.
        Block bootstrap = Blocks.AIR;
    }

    private BuiltInRegistries() {
    }
}
