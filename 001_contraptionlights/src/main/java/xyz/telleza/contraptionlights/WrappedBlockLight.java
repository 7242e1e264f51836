package xyz.telleza.contraptionlights;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import xyz.telleza.contraptionlights.compat.CreateCompat;

/**
 * Resolves the block light a wrapper block carries: Create copycats and placards
 * delegate their light to a wrapped block. Create classes are only reached
 * through a Create-guarded path.
 */
public final class WrappedBlockLight {

    private WrappedBlockLight() {
    }

    /**
     * Resolve the lightable state from a placed wrapper BLOCK ENTITY's NBT
     * (a Create copycat's {@code Material}, a placard's framed item). Used by
     * the Create movement behaviour, which holds only the block entity NBT.
     */
    public static BlockState lightState(BlockState state, @Nullable CompoundTag nbt) {
        // The Create check comes before CreateBlockLight is touched, so its Create imports are
        // never resolved without Create. Null or empty NBT keeps the given state.
        if (nbt == null || nbt.isEmpty() || !CreateCompat.isLoaded()) {
            return state;
        }

        return CreateBlockLight.lightState(state, nbt);
    }

    /** Resolve the lightable state from the placed world BLOCK. */
    public static BlockState lightState(BlockGetter level, BlockPos pos, BlockState state) {
        // Same Create guard as the NBT overload. Without Create, no state is ever replaced.
        if (!CreateCompat.isLoaded()) {
            return state;
        }

        return CreateBlockLight.lightState(level, pos, state);
    }

    /**
     * Emission of the block an item places, or 0 if the item has no block.
     */
    public static int itemLight(ItemStack item) {
        // An item with no block maps to air, which emits 0, so a non-block item yields 0.
        return emission(Block.byItem(item.getItem()).defaultBlockState());
    }

    /** A state's natural block-light emission. */
    public static int emission(BlockState state) {
        return state.getLightEmission();
    }
}
