/*
 * Registers the light provider with Create's movement behaviour registry, so Create asks it per
 * block whether that block gets the shared light behaviour.
 */
package xyz.telleza.contraptionlights.create;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;

/** Registers Create contraption movement behaviours. */
public final class CreateIntegration {
    private CreateIntegration() {}

    public static void registerMovementBehaviour() {
        MovementBehaviour.REGISTRY.registerProvider(new LightBlockMovementProvider());
    }
}
