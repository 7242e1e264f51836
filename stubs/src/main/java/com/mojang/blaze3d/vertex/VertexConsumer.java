// Stand-in for Minecraft's VertexConsumer: only the members this project's mixins target, a baked quad written corner by corner.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.neoforged.neoforge.client.model.IQuadTransformer;

public interface VertexConsumer {
    VertexConsumer setColor(int red, int green, int blue, int alpha);

    /**
     * Writes the quad's four corners, each corner's colour its own (alpha only with {@code readAlpha})
     * times its brightness and the given tint. Positions, light and overlay are not carried here.
     */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green,
                             float blue, float alpha, int[] lightmap, int packedOverlay, boolean readAlpha) {
        int[] vertices = quad.getVertices();
        for (int corner = 0; corner < 4; corner++) {
            int color = vertices[corner * IQuadTransformer.STRIDE + IQuadTransformer.COLOR];
            float shade = brightness[corner];
            setColor(Math.round((color & 0xFF) * red * shade), Math.round((color >> 8 & 0xFF) * green * shade),
                    Math.round((color >> 16 & 0xFF) * blue * shade), Math.round((readAlpha ? color >>> 24 : 255) * alpha));
        }
    }
}
