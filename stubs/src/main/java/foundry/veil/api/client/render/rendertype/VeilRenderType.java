// Stand-in for Veil's VeilRenderType: only the members this project calls. No render types are loaded here.
package foundry.veil.api.client.render.rendertype;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class VeilRenderType {
    private VeilRenderType() {
    }

    public static RenderType get(ResourceLocation id) {
        return null;
    }

    public static Shards getShards(RenderType renderType) {
        return new Shards(null);
    }

    public record Shards(ResourceLocation veilShaderId) {
    }
}
