package xyz.telleza.contraptionlights.create;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.decoration.copycat.CopycatBlock;

import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

import xyz.telleza.contraptionlights.light.WrappedBlockLight;

/// Supplies the light-emitting movement behaviour, or null for non-light blocks.
public class LightBlockMovementProvider implements SimpleRegistry.Provider<Block, MovementBehaviour> {
    /**
     * One shared instance; each block's state lives in MovementContext.data.
     */
    private final LightBlockMovement behaviour = new LightBlockMovement();

    // Copycats always get the behaviour, since their light depends on the material they copy.
    @Override
    public @Nullable MovementBehaviour get(Block block) {
        // Only the default state is tested, so a block that emits light only in other states gets
        // no behaviour.
        return WrappedBlockLight.emission(block.defaultBlockState()) > 0 || block instanceof CopycatBlock ? behaviour : null;
    }
}
