/*
 * Exposes Sodium's static ChunkMeshFormats.COMPACT vertex type for reading and, through @Mutable,
 * for replacing its final field. Mixin supplies both bodies, so the AssertionError throws do not
 * run once applied.
 */
package xyz.telleza.contraptionlights.mixin.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkMeshFormats;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkMeshFormats.class)
public interface SodiumChunkMeshFormatsAccessor {
    @Accessor("COMPACT")
    static ChunkVertexType getCompact() {
        throw new AssertionError();
    }

    @Mutable
    @Accessor("COMPACT")
    static void setCompact(ChunkVertexType value) {
        throw new AssertionError();
    }
}
