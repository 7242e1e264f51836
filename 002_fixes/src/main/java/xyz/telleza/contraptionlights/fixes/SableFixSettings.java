package xyz.telleza.contraptionlights.fixes;

/**
 * The toggles the sub-level lighting fixes read.
 */
public final class SableFixSettings {

    /** Whether sub-level surfaces receive per-face directional shading. */
    public static volatile boolean directionalShade = true;

    /** Whether sub-level surfaces receive their scaled sky light. */
    public static volatile boolean skyLight = true;

    /**
     * Whether sub-level ambient occlusion is carried in the vertex alpha when Iris uses separate
     * ambient occlusion.
     */
    public static volatile boolean ambientOcclusion = true;

    /**
     * Static toggles only; volatile so a write from any thread is seen by the next uniform upload
     * or quad.
     */
    private SableFixSettings() {}
}
