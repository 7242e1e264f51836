package xyz.telleza.contraptionlights.fixes.mixin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.render.dynamic_shade.SubLevelVertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.neoforged.neoforge.client.model.IQuadTransformer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.fixes.SableFixSettings;
import xyz.telleza.contraptionlights.mixin.AppliedMixin;

class SubLevelAmbientOcclusionTest {

    /** Sable's SubLevelVertexConsumer with the mixin merged in, over a consumer that keeps each colour written. */
    static SubLevelVertexConsumer consumer;
    static final List<int[]> written = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
        consumer = AppliedMixin.of(SubLevelAmbientOcclusionMixin.class, SubLevelVertexConsumer.class)
                .getConstructor(VertexConsumer.class).newInstance((VertexConsumer) (r, g, b, a) -> {
                    written.add(new int[] {r, g, b, a});
                    return null;
                });
    }

    @AfterEach
    void reset() {
        WorldRenderingSettings.INSTANCE.setUseSeparateAo(false);
        SableFixSettings.ambientOcclusion = true;
    }

    /** The alphas written for a quad of white corners, the third of alpha 200, then for one colour write more. */
    int[] quad(float[] brightness) {
        written.clear();
        int[] vertices = new int[4 * IQuadTransformer.STRIDE];
        for (int i = 0; i < 4; i++) {
            vertices[i * IQuadTransformer.STRIDE + IQuadTransformer.COLOR] = i == 2 ? 0xC8FFFFFF : 0xFFFFFFFF;
        }
        consumer.putBulkData(null, new BakedQuad(vertices, null), brightness, 1F, 1F, 1F, 1F, new int[4], 0, true);
        consumer.setColor(255, 255, 255, 255);
        return written.stream().mapToInt(color -> color[3]).toArray();
    }

    @Test
    void carriesOcclusionInAlphaOnlyWithSeparateAo() {
        float[] ao = {0.5F, 1F, 0.25F, 0.8F};
        WorldRenderingSettings.INSTANCE.setUseSeparateAo(true);
        // Not before a colour write has passed through the consumer.
        assertArrayEquals(new int[] {255, 255, 200, 255, 255}, quad(ao));

        // The corners keep full colour and take the occlusion in their alpha; out-of-range occlusion is clamped.
        assertArrayEquals(new int[] {128, 255, 50, 204, 255}, quad(ao));
        assertEquals(255, written.get(0)[0]);
        assertArrayEquals(new int[] {255, 0, 200, 255, 255}, quad(new float[] {2F, -1F, 1F, 1F}));

        SableFixSettings.ambientOcclusion = false;
        assertArrayEquals(new int[] {255, 255, 200, 255, 255}, quad(ao));
        assertEquals(128, written.get(0)[0]);

        SableFixSettings.ambientOcclusion = true;
        WorldRenderingSettings.INSTANCE.setUseSeparateAo(false);
        assertArrayEquals(new int[] {255, 255, 200, 255, 255}, quad(ao));
    }
}
