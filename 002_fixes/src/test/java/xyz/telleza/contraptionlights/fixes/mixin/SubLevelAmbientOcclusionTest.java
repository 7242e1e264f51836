package xyz.telleza.contraptionlights.fixes.mixin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Method;

import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.fixes.SableFixSettings;

class SubLevelAmbientOcclusionTest {

    /** Sable's SubLevelVertexConsumer with the mixin merged in. */
    final SubLevelAmbientOcclusionMixin consumer = new SubLevelAmbientOcclusionMixin() {
    };

    @AfterEach
    void reset() {
        WorldRenderingSettings.INSTANCE.setUseSeparateAo(false);
        SableFixSettings.ambientOcclusion = true;
    }

    float[] putBulkData(float[] brightness) throws Exception {
        Method m = SubLevelAmbientOcclusionMixin.class.getDeclaredMethod("clfixes$holdBackOcclusion", float[].class);
        m.setAccessible(true);
        return (float[]) m.invoke(consumer, (Object) brightness);
    }

    int setColor(int alpha) throws Exception {
        Method m = SubLevelAmbientOcclusionMixin.class.getDeclaredMethod("clfixes$carryOcclusionInAlpha", int.class);
        m.setAccessible(true);
        return (int) m.invoke(consumer, alpha);
    }

    int[] quad(float[] brightness, float[] expectedBrightness) throws Exception {
        float[] passed = putBulkData(brightness);
        assertArrayEquals(expectedBrightness, passed);
        return new int[] {setColor(255), setColor(255), setColor(200), setColor(255), setColor(255)};
    }

    @Test
    void carriesOcclusionInAlphaOnlyWithSeparateAo() throws Exception {
        float[] ao = {0.5F, 1F, 0.25F, 0.8F};
        float[] full = {1F, 1F, 1F, 1F};
        setColor(255);

        WorldRenderingSettings.INSTANCE.setUseSeparateAo(true);
        assertArrayEquals(new int[] {128, 255, 50, 204, 255}, quad(ao, full));
        // Out-of-range occlusion is clamped; other array shapes pass through.
        assertArrayEquals(new int[] {255, 0, 200, 255, 255}, quad(new float[] {2F, -1F, 1F, 1F}, full));
        float[] odd = {0.5F, 0.5F};
        assertSame(odd, putBulkData(odd));
        assertEquals(255, setColor(255));

        SableFixSettings.ambientOcclusion = false;
        assertArrayEquals(new int[] {255, 255, 200, 255, 255}, quad(ao, ao));

        SableFixSettings.ambientOcclusion = true;
        WorldRenderingSettings.INSTANCE.setUseSeparateAo(false);
        assertArrayEquals(new int[] {255, 255, 200, 255, 255}, quad(ao, ao));
    }
}
