package xyz.telleza.contraptionlights.fixes.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

import xyz.telleza.contraptionlights.fixes.IrisSeparateAo;
import xyz.telleza.contraptionlights.fixes.SableFixSettings;

/**
 * When Iris uses separate ambient occlusion, keeps the per-vertex ambient occlusion of a sub-level
 * quad out of its colour and carries it in the vertex alpha instead.
 */
@Mixin(targets = "dev.ryanhcode.sable.render.dynamic_shade.SubLevelVertexConsumer", remap = false)
public abstract class SubLevelAmbientOcclusionMixin {

    /** Full brightness for each of the four corners of a quad. */
    @Unique private static final float[] clfixes$NO_OCCLUSION = {1F, 1F, 1F, 1F};

    /** Set once a colour write has passed through this consumer. */
    @Unique private static volatile boolean clfixes$alphaReached;

    /** The held-back occlusion of the current quad, or {@code null} if none is being carried. */
    @Unique private float[] clfixes$occlusion;

    /** Index of the next vertex whose alpha receives its occlusion. */
    @Unique private int clfixes$vertex;

    /** Replaces the quad's per-corner brightness with full brightness and holds the original back. */
    @ModifyArg(method = "putBulkData(Lcom/mojang/blaze3d/vertex/PoseStack$Pose;"
                    + "Lnet/minecraft/client/renderer/block/model/BakedQuad;"
                    + "[FFFFF[IIZ)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;"
                    + "putBulkData(Lcom/mojang/blaze3d/vertex/PoseStack$Pose;"
                    + "Lnet/minecraft/client/renderer/block/model/BakedQuad;"
                    + "[FFFFF[IIZ)V"), index = 2, require = 0, expect = 1)
    private float[] clfixes$holdBackOcclusion(float[] brightness) {
        // Cleared for every quad, so occlusion held from an earlier quad never reaches this one's
        // alpha.
        clfixes$occlusion = null;

        // Held back only once a colour write has been seen passing through setColor, since
        // otherwise the occlusion would be dropped rather than carried. Only four-corner arrays
        // qualify.
        if (clfixes$alphaReached
                && SableFixSettings.ambientOcclusion
                && brightness != null && brightness.length == clfixes$NO_OCCLUSION.length
                && IrisSeparateAo.enabled()) {
            clfixes$occlusion = brightness;
            clfixes$vertex = 0;
            // One array shared by all quads; it must never be written to.
            return clfixes$NO_OCCLUSION;
        }

        return brightness;
    }

    /** Multiplies the held-back occlusion of the next vertex into its alpha, clamped to 0..255. */
    @ModifyArg(method = "setColor(IIII)Lcom/mojang/blaze3d/vertex/VertexConsumer;",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;setColor(IIII)"
                    + "Lcom/mojang/blaze3d/vertex/VertexConsumer;"), index = 3, require = 0, expect = 1)
    private int clfixes$carryOcclusionInAlpha(int alpha) {
        // Checked first, so the volatile field is written once rather than for every vertex.
        if (!clfixes$alphaReached) {
            clfixes$alphaReached = true;
        }

        float[] occlusion = clfixes$occlusion;
        if (occlusion == null) {
            return alpha;
        }

        int vertex = clfixes$vertex;
        // More colour writes than corners leave the extra alphas unchanged.
        if (vertex >= occlusion.length) {
            return alpha;
        }
        clfixes$vertex = vertex + 1;

        // Example: alpha 255 with occlusion 0.5 gives round(127.5) = 128. The clamp covers
        // occlusion outside 0..1.
        int carried = Math.round(alpha * occlusion[vertex]);
        return carried < 0 ? 0 : Math.min(carried, 255);
    }
}
