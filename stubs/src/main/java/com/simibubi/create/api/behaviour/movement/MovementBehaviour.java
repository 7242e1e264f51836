// Stand-in for Create's MovementBehaviour: the hooks a contraption calls for a moving block, and their registry.
package com.simibubi.create.api.behaviour.movement;

import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

public interface MovementBehaviour {
    SimpleRegistry<Block, MovementBehaviour> REGISTRY = SimpleRegistry.create();

    default boolean mustTickWhileDisabled() {
        return false;
    }

    default void tick(MovementContext context) {
    }

    default void stopMoving(MovementContext context) {
    }

    default void visitNewPosition(MovementContext context, BlockPos pos) {
    }
}
