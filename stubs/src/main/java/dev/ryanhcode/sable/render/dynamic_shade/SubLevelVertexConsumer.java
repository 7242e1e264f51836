// Stand-in for Sable's SubLevelVertexConsumer: only the members this project's mixin targets.
package dev.ryanhcode.sable.render.dynamic_shade;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;

/** Hands a sub-level's vertices to the consumer beneath it, each baked quad corner by corner through this one. */
public class SubLevelVertexConsumer implements VertexConsumer {
    // Protected, not private, so a test's subclass with a mixin merged in reaches it.
    protected final VertexConsumer delegate;

    public SubLevelVertexConsumer(VertexConsumer delegate) {
        this.delegate = delegate;
    }

    @Override
    public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green, float blue,
                            float alpha, int[] lightmap, int packedOverlay, boolean readAlpha) {
        VertexConsumer.super.putBulkData(pose, quad, brightness, red, green, blue, alpha, lightmap, packedOverlay, readAlpha);
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        delegate.setColor(red, green, blue, alpha);
        return this;
    }
}
