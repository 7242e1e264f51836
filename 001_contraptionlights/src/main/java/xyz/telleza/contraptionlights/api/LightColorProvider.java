/*
 * Supplies the colour of a block's light. Returning PASS (-1) means this provider gives no colour,
 * and the overload taking a state and NBT passes by default.
 */
package xyz.telleza.contraptionlights.api;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface LightColorProvider {

    int PASS = -1;

    int lightColor(BlockGetter world, BlockPos pos, BlockState state);

    default int lightColor(BlockState state, @Nullable CompoundTag nbt) {
        return PASS;
    }
}
