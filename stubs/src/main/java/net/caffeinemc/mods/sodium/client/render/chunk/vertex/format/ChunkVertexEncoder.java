// Stand-in for Sodium's ChunkVertexEncoder: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

@FunctionalInterface
public interface ChunkVertexEncoder {
    /** Writes the quad's four vertices at {@code ptr} and returns the address just past them. */
    long write(long ptr, int material, Vertex[] vertices, int section);

    class Vertex {
        public float x;
        public float y;
        public float z;
        public int color;
        public int light;
    }
}
