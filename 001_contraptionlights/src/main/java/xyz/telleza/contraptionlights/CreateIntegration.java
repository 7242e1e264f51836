package xyz.telleza.contraptionlights;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;

/**
 * The Create integration, kept in its own class so Create's classes are only
 * resolved when it is called.
 */
final class CreateIntegration {

    private CreateIntegration() {
    }

    static void registerMovementBehaviour() {
        // The provider is asked about each block, and blocks it declines get no light behaviour
        // from here.
        MovementBehaviour.REGISTRY.registerProvider(new LightBlockMovementProvider());
    }
}
