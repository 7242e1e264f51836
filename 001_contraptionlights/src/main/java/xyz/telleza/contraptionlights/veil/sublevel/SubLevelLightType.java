package xyz.telleza.contraptionlights.veil.sublevel;

import foundry.veil.api.client.registry.LightTypeRegistry;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry entry for the sub-level point-light type.
 *
 * <p>Its renderer tests light rays against the world voxel grid and additionally against the occupancy
 * of every sub-level packed into {@link SubLevelOccluderAtlas}.
 */
public final class SubLevelLightType {
    /**
     * Entries land in the "contraptionlights" namespace, so the light type's id is
     * contraptionlights:sublevel_point.
     */
    private static final DeferredRegister<LightTypeRegistry.LightType<?>> LIGHT_TYPES =
            DeferredRegister.create(LightTypeRegistry.REGISTRY_KEY, "contraptionlights");

    /** Point light whose occlusion also tracks sub-level occluders. */
    private static final DeferredHolder<LightTypeRegistry.LightType<?>, LightTypeRegistry.LightType<SubLevelPointLightData>>
            SUBLEVEL_POINT = LIGHT_TYPES.register("sublevel_point",
            () -> new LightTypeRegistry.LightType<>(SubLevelPointLightRenderer::new, null));

    private SubLevelLightType() {}

    /**
     * Call once with the mod event bus during mod construction, before registry events fire; until
     * registration completes, get() has nothing bound and throws.
     */
    public static void register(IEventBus modEventBus) {
        LIGHT_TYPES.register(modEventBus);
    }

    /**
     * Only valid after the registry has been populated.
     */
    public static LightTypeRegistry.LightType<?> get() {
        return SUBLEVEL_POINT.get();
    }
}
