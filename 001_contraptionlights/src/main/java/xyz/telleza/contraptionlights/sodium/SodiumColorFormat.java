package xyz.telleza.contraptionlights.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.mixin.sodium.SodiumChunkMeshFormatsAccessor;

/**
 * Adds the palette-light attribute to Sodium's chunk vertex format. When colouring is configured,
 * the compact format is swapped for an extended variant wrapping the original; when it is not, the
 * original is put back.
 */
public final class SodiumColorFormat {
    private static ChunkVertexType base;

    private SodiumColorFormat() {}

    public static synchronized void apply() {
        ChunkVertexType current = SodiumChunkMeshFormatsAccessor.getCompact();
        if (current == null) return; // renderer not built yet
        boolean extended = current instanceof SodiumColorVertexType;
        // Only an unwrapped format is remembered as base, so an extended format is never wrapped a
        // second time.
        if (!extended) base = current;

        boolean wanted = ColorLightFeature.isConfigured();
        // If base was never seen, no swap happens and the flag below just reports what is
        // installed.
        if (wanted != extended && base != null) {
            SodiumChunkMeshFormatsAccessor.setCompact(wanted ? new SodiumColorVertexType(base) : base);
            extended = wanted;
        }
        ColorLightFeature.setSodiumFormatExtended(extended);
    }
}
