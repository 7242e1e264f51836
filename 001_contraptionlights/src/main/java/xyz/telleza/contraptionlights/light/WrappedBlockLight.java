package xyz.telleza.contraptionlights.light;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import xyz.telleza.contraptionlights.compat.CreateCompat;
import xyz.telleza.contraptionlights.create.CreateBlockLight;

public final class WrappedBlockLight {

    private WrappedBlockLight() {
    }

    /**
     * Stored block data is used only when it is non-empty: Create's wrapping (when Create is loaded)
     * first, then a glowing Framed Block's camouflage. Otherwise the state is returned as is.
     */
    public static BlockState lightState(final BlockState state, @Nullable final CompoundTag nbt) {
        if (nbt == null || nbt.isEmpty()) return state;

        if (CreateCompat.isLoaded()) {
            final BlockState wrapped = CreateBlockLight.lightState(state, nbt);
            if (wrapped != state) return wrapped;
        }

        final BlockState framed = FramedBlocksLight.lightState(state, nbt);
        return framed != null ? framed : state;
    }

    /**
     * Create's wrapping is checked first, then a copycat material, then a glowing Framed Block's
     * camouflage, then a block holder's held block. The first hit wins, and the state itself is the
     * fallback.
     */
    public static BlockState lightState(final BlockGetter level, final BlockPos pos, final BlockState state) {
        if (CreateCompat.isLoaded()) {
            final BlockState wrapped = CreateBlockLight.lightState(level, pos, state);
            // This is an identity comparison: Create's answer counts only when it returns a
            // different instance.
            if (wrapped != state) return wrapped;
        }

        if (!state.hasBlockEntity()) return state;

        final BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return state;

        if (CopycatsPlusLight.isPresent()) {
            final BlockState material = CopycatsPlusLight.material(blockEntity);
            if (material != null) return material;
        }

        final BlockState framed = FramedBlocksLight.lightState(state, blockEntity);
        if (framed != null) return framed;

        // Only ask a block holder for its held block when the holder itself emits light.
        if (BlockHolderLight.isPresent() && BlockLight.intrinsicEmission(state) > 0) {
            final BlockState held = BlockHolderLight.held(blockEntity);
            if (held != null) return held;
        }
        return state;
    }

    public static int itemLight(final ItemStack item) {
        // Items without a block form resolve to air's default state and so give air's emission.
        return emission(Block.byItem(item.getItem()).defaultBlockState());
    }

    public static int emission(final BlockState state) {
        return BlockLight.intrinsicEmission(state);
    }
}
