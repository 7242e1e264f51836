// Stand-in for Sodium's QuadLightData: only the members this project calls.
package net.caffeinemc.mods.sodium.client.model.light.data;

public class QuadLightData {
    /** Per-vertex brightness. */
    public final float[] br = new float[4];
    /** Per-vertex packed lightmap coordinates. */
    public final int[] lm = new int[4];
}
