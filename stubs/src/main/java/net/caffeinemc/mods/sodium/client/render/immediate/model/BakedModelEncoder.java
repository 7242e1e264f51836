// Stand-in for Sodium's BakedModelEncoder: only the members this project's mixin targets.
package net.caffeinemc.mods.sodium.client.render.immediate.model;

public final class BakedModelEncoder {
    private BakedModelEncoder() {
    }

    /** Per half (block light low, sky light high), the brighter of the computed and the baked light. */
    public static int mergeLighting(int light, int baked) {
        int block = Math.max(light & 0xFFFF, baked & 0xFFFF);
        int sky = Math.max(light >>> 16, baked >>> 16);
        return (sky << 16) | block;
    }
}
