package xyz.telleza.contraptionlights.create;

import com.simibubi.create.content.decoration.copycat.CopycatBlock;
import com.simibubi.create.content.decoration.placard.PlacardBlock;
import com.simibubi.create.content.decoration.placard.PlacardBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The block state whose light a Create block should borrow: a copycat's material, or the block form of the item a
 * placard holds. Falls back to the block's own state. */
public final class CreateBlockLight {
    private static final String MATERIAL_KEY = "Material";
    private static final String ITEM_KEY = "Item";

    private CreateBlockLight() {}

    /** The light state from the block's nbt alone. */
    public static BlockState lightState(BlockState state, CompoundTag nbt) {
        // A copycat's material tag wins over its own state; any failure here falls through to the
        // block's own state.
        if (state.getBlock() instanceof CopycatBlock && nbt.contains(MATERIAL_KEY)) {
            try {
                // A malformed or unknown material tag throws, and the exception is swallowed.
                var material = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), nbt.getCompound(MATERIAL_KEY));
                // An air material means the copycat is empty, so the copycat keeps its own light.
                if (material != null && !material.isAir()) return material;
            } catch (Exception ignored) {}
        }

        if (state.getBlock() instanceof PlacardBlock && nbt.contains(ITEM_KEY)) {
            // A missing id reads as an empty string, which itemBlockState turns into null.
            var framed = itemBlockState(nbt.getCompound(ITEM_KEY).getString("id"));
            if (framed != null) return framed;
        }

        return state;
    }

    /** The light state resolved against real placed-block data. */
    public static BlockState lightState(BlockGetter level, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof CopycatBlock) {
            var material = CopycatBlock.getMaterial(level, pos);
            // An empty copycat reports air, so it falls back to its own state.
            if (!material.isAir()) return material;
        } else if (state.getBlock() instanceof PlacardBlock
            && level.getBlockEntity(pos) instanceof PlacardBlockEntity placard) {
            // Items that place no block map to air and are rejected below.
            var framed = Block.byItem(placard.getHeldItem().getItem()).defaultBlockState();
            if (!framed.isAir()) return framed;
        }

        return state;
    }

    /** The default block state of the item with the given id, or null if it is unknown or places no block. */
    private static @Nullable BlockState itemBlockState(String id) {
        if (id.isEmpty()) return null;
        // A malformed id yields null here instead of throwing.
        var key = ResourceLocation.tryParse(id);
        if (key == null) return null;
        Item item = BuiltInRegistries.ITEM.getOptional(key).orElse(null);
        if (item == null) return null;
        var framed = Block.byItem(item).defaultBlockState();
        return framed.isAir() ? null : framed;
    }
}
