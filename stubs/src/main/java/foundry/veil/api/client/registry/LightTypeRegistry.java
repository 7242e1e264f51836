// Stand-in for Veil's LightTypeRegistry: only the members this project calls.
package foundry.veil.api.client.registry;

import foundry.veil.api.client.render.light.data.LightData;
import foundry.veil.api.client.render.light.data.PointLightData;
import foundry.veil.api.client.render.light.renderer.LightTypeRenderer;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class LightTypeRegistry {
    public static final ResourceKey<Registry<LightType<?>>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("veil", "light_type"));

    /** Veil's own point light; its GL renderer is not part of this stand-in. */
    public static final LightType<PointLightData> POINT = new LightType<>(null, PointLightData::new);

    private LightTypeRegistry() {
    }

    /** {@code rendererFactory} builds the type's renderer; {@code debugLightFactory} may be null. */
    public record LightType<T extends LightData>(Supplier<? extends LightTypeRenderer<T>> rendererFactory,
                                                 Supplier<T> debugLightFactory) {
    }
}
