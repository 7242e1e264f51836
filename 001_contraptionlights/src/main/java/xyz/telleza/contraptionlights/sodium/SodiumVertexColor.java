package xyz.telleza.contraptionlights.sodium;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.LightColorMath;

/**
 * Hands coloured light from the lighting models to Sodium's vertex writer. Contributions are
 * accumulated per thread and picked up, then reset, when the vertex is emitted.
 */
public final class SodiumVertexColor {
    private static final class Pending {
        private final float[] color = new float[3];
        private float animWeight1;
        private float animWeight2;
    }

    /**
     * Each thread has its own accumulator, so contributions offered on one thread are taken only
     * on that thread.
     */
    private static final ThreadLocal<Pending> PENDING = ThreadLocal.withInitial(Pending::new);

    private SodiumVertexColor() {}

    /** Add one contribution's colour and its animated slot weights. */
    public static void offer(float r, float g, float b, float animWeight1, float animWeight2) {
        Pending s = PENDING.get();
        // Contributions are summed, not averaged, until take() or clear().
        s.color[0] += r;
        s.color[1] += g;
        s.color[2] += b;
        s.animWeight1 += animWeight1;
        s.animWeight2 += animWeight2;
    }

    /** Quantise what has accumulated into this vertex's palette-light, and reset. */
    public static int take() {
        Pending s = PENDING.get();
        int payload = ColorLightFeature.tagged(s.color, s.animWeight1, s.animWeight2);
        // Reset after reading so the next vertex starts from zero.
        clear();
        return payload;
    }

    /** Reset without emitting. */
    public static void clear() {
        Pending s = PENDING.get();
        LightColorMath.clear(s.color);
        s.animWeight1 = 0.0f;
        s.animWeight2 = 0.0f;
    }
}
