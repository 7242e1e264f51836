package xyz.telleza.contraptionlights.sodium;

/**
 * Per-face coloured-light data attached to a Sodium lighting object: the colour channels and
 * animation weights of its vertices, and a hook that stamps them into the result.
 */
public interface SodiumFaceColor {
    /**
     * One array per channel, indexed by vertex alike.
     */
    float[] contraptionlights$colorR();
    float[] contraptionlights$colorG();
    float[] contraptionlights$colorB();

    float[] contraptionlights$animWeight();

    /**
     * Writes the per-vertex arrays above into the lighting result.
     */
    void contraptionlights$stamp();
}
