/*
 * Places a temporary vanilla light block as a light-emitting block on a contraption moves, server
 * side only. Each time the block reaches a new position, the previous light is removed and a new
 * one is placed there if placement is allowed. The light's position is kept in the movement
 * context data, so the behaviour can later find and remove it on a tick or when movement stops.
 */
package xyz.telleza.contraptionlights.create;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.light.WrappedBlockLight;

/// Emits a temporary vanilla light while a contraption moves.
public class LightBlockMovement implements MovementBehaviour {
    /**
     * Holds the position of the one light this context placed; the key is absent when there is
     * none.
     */
    private static final String PREV_LIGHT_KEY = "contraptionlights:prev_light";

    @Override
    public boolean mustTickWhileDisabled() {
        // Keeps tick running while disabled, so a light can still be removed once placement is no
        // longer allowed.
        return true;
    }

    @Override
    public void tick(MovementContext context) {
        if (context.world.isClientSide()) return;

        if (!shouldPlace(context)) clearPrevious(context);
    }

    @Override
    public void stopMoving(MovementContext context) {
        if (context.world.isClientSide()) return;
        clearPrevious(context);
    }

    @Override
    public void visitNewPosition(MovementContext context, BlockPos pos) {
        if (context.world.isClientSide()) return;

        // Clearing must come first: placeLight writes the new position under the key, and clearing
        // afterwards would remove the light just placed.
        clearPrevious(context);
        if (shouldPlace(context)) placeLight(context, pos);
    }

    private void clearPrevious(MovementContext context) {
        if (!context.data.contains(PREV_LIGHT_KEY)) return;

        // Only remove the light this behaviour placed, not a block put there since.
        NbtUtils.readBlockPos(context.data, PREV_LIGHT_KEY).ifPresent(prev -> {
            if (context.world.getBlockState(prev).is(Blocks.LIGHT))
                context.world.setBlock(prev, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        });
        context.data.remove(PREV_LIGHT_KEY);
    }

    private void placeLight(MovementContext context, BlockPos pos) {
        // Only air is replaced, so no block is overwritten; when skipped, no key is stored and
        // nothing is removed later.
        if (!context.world.getBlockState(pos).is(Blocks.AIR)) return;

        // Clamped to the light block's maximum, so an emission of 20 gives level 15.
        var light = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, Math.min(15, emission(context)));
        context.world.setBlock(pos, light, Block.UPDATE_CLIENTS);
        context.data.put(PREV_LIGHT_KEY, NbtUtils.writeBlockPos(pos));
    }

    private static int emission(MovementContext context) {
        return WrappedBlockLight.emission(WrappedBlockLight.lightState(context.state, context.blockEntityData));
    }

    private static boolean shouldPlace(MovementContext context) {
        int emission = emission(context);
        // With emission 7 and a minimum of 8 no light is placed; emission > 0 also stops level-0
        // lights when the minimum is 0.
        return emission > 0 && ContraptionLightsConfigs.server().enableContraptionLightBlock.get()
            && ContraptionLightsConfigs.server().minLightBlockEmission.get() <= emission;
    }
}
