/*
 * Declares a deferred register on Veil's light type registry in the contraptionlights namespace,
 * holding one entry, world_light, whose renderer factory constructs WorldLightRenderer. register
 * must hook it onto the mod event bus before get() can resolve the holder.
 */
package xyz.telleza.contraptionlights.veil.world;

import foundry.veil.api.client.registry.LightTypeRegistry;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the world light type rendered by {@link WorldLightRenderer}.
 */
public final class WorldLightType {

    private static final DeferredRegister<LightTypeRegistry.LightType<?>> LIGHT_TYPES =
            DeferredRegister.create(LightTypeRegistry.REGISTRY_KEY, "contraptionlights");

    private static final DeferredHolder<LightTypeRegistry.LightType<?>, LightTypeRegistry.LightType<WorldLightData>> WORLD_LIGHT =
            LIGHT_TYPES.register("world_light", () -> new LightTypeRegistry.LightType<>(WorldLightRenderer::new, null));

    private WorldLightType() {
    }

    public static void register(IEventBus modEventBus) {
        LIGHT_TYPES.register(modEventBus);
    }

    public static LightTypeRegistry.LightType<?> get() {
        // Throws if called before the registry entry has been registered.
        return WORLD_LIGHT.get();
    }
}
