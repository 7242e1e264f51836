package xyz.telleza.contraptionlights;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.decoration.copycat.CopycatBlock;

import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Hands out {@link LightBlockMovement} for every block whose default state emits
 * light, plus every copycat block, since a copycat's light depends on the
 * material it wraps.
 */
public class LightBlockMovementProvider implements SimpleRegistry.Provider<Block, MovementBehaviour> {

    private final LightBlockMovement behaviour = new LightBlockMovement();

    @Override
    public @Nullable MovementBehaviour get(Block block) {
        // A copycat's default state is the bare wrapper, which usually emits nothing. Its real
        // light is only known from the material it holds, so it always gets the behaviour.
        if (WrappedBlockLight.emission(block.defaultBlockState()) <= 0
                && !(block instanceof CopycatBlock)) {
            return null;
        }

        // The single instance is shared by every block, which works because per-block state lives
        // in the movement data.
        return behaviour;
    }
}
