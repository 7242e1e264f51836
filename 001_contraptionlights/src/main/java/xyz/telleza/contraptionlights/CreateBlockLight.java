package xyz.telleza.contraptionlights;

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

/**
 * The Create-specific half of {@link WrappedBlockLight}, kept in its own class so
 * it is only touched when Create is present. Resolves the block a copycat or
 * placard wraps, so its light can be used instead of the wrapper's.
 */
final class CreateBlockLight {

    private static final String MATERIAL_KEY = "Material";
    private static final String ITEM_KEY = "Item";

    private CreateBlockLight() {
    }

    /** Resolve a lightable {@link BlockState} from a placed wrapper's NBT. */
    static BlockState lightState(BlockState state, CompoundTag nbt) {
        // A copycat's Material tag holds the wrapped block state. If reading it throws or gives
        // air (an empty copycat), the copycat's own state is kept.
        if (state.getBlock() instanceof CopycatBlock && nbt.contains(MATERIAL_KEY)) {
            try {
                // Reads against the live block registry, so an id that is no longer registered
                // cannot resolve to a block.
                BlockState material = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), nbt.getCompound(MATERIAL_KEY));
                if (material != null && !material.isAir()) return material;
            } catch (Exception ignored) {
                // Invalid/removed block data: fall back to the wrapper state.
            }
        }

        // A placard stores its framed item as a stack tag, and only the "id" string is needed to
        // find the block that item places.
        if (state.getBlock() instanceof PlacardBlock && nbt.contains(ITEM_KEY)) {
            BlockState framed = itemBlockState(nbt.getCompound(ITEM_KEY).getString("id"));
            if (framed != null) return framed;
        }

        return state;
    }

    /** Resolve a lightable {@link BlockState} from the placed world block. */
    static BlockState lightState(BlockGetter level, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof CopycatBlock) {
            // Air means the copycat wraps nothing yet, so the wrapper state stands.
            BlockState material = CopycatBlock.getMaterial(level, pos);
            if (!material.isAir()) return material;
        } else if (state.getBlock() instanceof PlacardBlock
                && level.getBlockEntity(pos) instanceof PlacardBlockEntity placard) {
            // An item that places no block maps to air, which falls through to the placard's own
            // state.
            BlockState framed = Block.byItem(placard.getHeldItem().getItem()).defaultBlockState();
            if (!framed.isAir()) return framed;
        }

        return state;
    }

    /**
     * Returns null for an empty id, an unparsable id, an unregistered item, or an item that places
     * no block. Every caller then keeps the wrapper state.
     */
    private static @Nullable BlockState itemBlockState(String id) {
        if (id.isEmpty()) return null;

        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null) return null;

        Item item = BuiltInRegistries.ITEM.getOptional(key).orElse(null);
        if (item == null) return null;

        BlockState framed = Block.byItem(item).defaultBlockState();
        return framed.isAir() ? null : framed;
    }
}
