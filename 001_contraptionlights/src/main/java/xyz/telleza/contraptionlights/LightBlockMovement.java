package xyz.telleza.contraptionlights;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

/**
 * Create movement behaviour that keeps a moving contraption block emitting its
 * block light by placing a light block at its current world position. One shared
 * instance is handed out by {@link LightBlockMovementProvider}.
 *
 * <p>Tracks the previous light block in the per-block movement data
 * ({@code MovementContext.data}) instead of a field, so a single instance serves
 * every block safely; {@link #stopMoving} clears it when the contraption stops.
 *
 * <p>Gated by the server config's contraption light block switch and minimum
 * emission.
 */
public class LightBlockMovement implements MovementBehaviour {

    /** Key in {@link MovementContext#data}: position of the placed light. */
    private static final String PREV_LIGHT_KEY = "contraptionlights:prev_light";

    /**
     * The behaviour must keep ticking while the contraption is disabled so its last light is still
     * cleared when placement stops being allowed.
     */
    @Override
    public boolean mustTickWhileDisabled() {
        return true;
    }

    @Override
    public void tick(MovementContext context) {
        // Light blocks are world blocks changed on the server only. The client sees them through
        // block updates.
        if (context.world.isClientSide()) {
            return;
        }

        // tick never places a light and only removes a stale one, for example after the config
        // switch is turned off mid-move. Placement happens in visitNewPosition.
        if (!shouldPlace(context)) {
            clearPrevious(context);
        }
    }

    @Override
    public void stopMoving(MovementContext context) {
        if (!context.world.isClientSide()) {
            clearPrevious(context);
        }
    }

    @Override
    public void visitNewPosition(MovementContext context, BlockPos pos) {
        if (context.world.isClientSide()) {
            return;
        }

        // The old light is removed before the new one is placed, so each moving block owns at most
        // one light block.
        clearPrevious(context);
        if (shouldPlace(context)) {
            placeLight(context, pos);
        }
    }

    private void clearPrevious(MovementContext context) {
        // Without the key, nothing was placed or it was already cleared, so no block is touched.
        if (!context.data.contains(PREV_LIGHT_KEY)) {
            return;
        }

        // Only the light placed here is removed, not a block put in its cell since.
        NbtUtils.readBlockPos(context.data, PREV_LIGHT_KEY)
                .filter(prev -> context.world.getBlockState(prev).is(Blocks.LIGHT))
                .ifPresent(prev -> context.world.setBlock(prev, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS));
        context.data.remove(PREV_LIGHT_KEY);
    }

    private void placeLight(MovementContext context, BlockPos pos) {
        // The light goes only into plain air, so real blocks are never replaced. When the spot is
        // occupied, nothing is recorded and no light follows until the next position.
        if (!context.world.getBlockState(pos).is(Blocks.AIR)) {
            return;
        }

        // LightBlock.LEVEL accepts only 0 to 15, so larger emissions are clamped.
        BlockState light = Blocks.LIGHT.defaultBlockState()
                .setValue(LightBlock.LEVEL, Math.min(15, emission(context)));
        // UPDATE_CLIENTS sends the change to clients without neighbour updates.
        context.world.setBlock(pos, light, Block.UPDATE_CLIENTS);
        context.data.put(PREV_LIGHT_KEY, NbtUtils.writeBlockPos(pos));
    }

    /**
     * The block-light emission of this contraption block. Uses the block's block
     * entity NBT to resolve the underlying material, so a copycat or placard
     * reports its wrapped block's light rather than its own.
     */
    private static int emission(MovementContext context) {
        // Reads the saved block entity NBT because a moving block has no live block entity to
        // query.
        return WrappedBlockLight.emission(
                WrappedBlockLight.lightState(context.state, context.blockEntityData));
    }

    private static boolean shouldPlace(MovementContext context) {
        int emission = emission(context);
        // A block with zero emission never places a light, even when the minimum emission setting
        // is 0 or lower.
        return emission > 0
                && ContraptionLightsConfigs.server().enableContraptionLightBlock.get()
                && ContraptionLightsConfigs.server().minLightBlockEmission.get() <= emission;
    }
}
