// Stand-in for Sodium's ChunkMeshFormats: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

import java.util.Map;

import net.caffeinemc.mods.sodium.client.gl.attribute.GlVertexAttribute;
import net.caffeinemc.mods.sodium.client.gl.attribute.GlVertexAttributeBinding;
import net.caffeinemc.mods.sodium.client.gl.attribute.GlVertexAttributeFormat;
import net.caffeinemc.mods.sodium.client.gl.attribute.GlVertexFormat;
import net.caffeinemc.mods.sodium.client.render.vertex.VertexFormatAttribute;

import org.lwjgl.system.MemoryUtil;

public final class ChunkMeshFormats {
    public static final ChunkVertexType COMPACT = new Compact();

    private ChunkMeshFormats() {
    }

    /** Position as three floats, colour as four normalized bytes, light as one unsigned int: 20 bytes. */
    private static final class Compact implements ChunkVertexType {
        private static final int STRIDE = 20;
        private static final VertexFormatAttribute POSITION =
                new VertexFormatAttribute("POSITION", GlVertexAttributeFormat.FLOAT, 3, false, false);
        private static final VertexFormatAttribute COLOR =
                new VertexFormatAttribute("COLOR", GlVertexAttributeFormat.UNSIGNED_BYTE, 4, true, false);
        private static final VertexFormatAttribute LIGHT =
                new VertexFormatAttribute("LIGHT", GlVertexAttributeFormat.UNSIGNED_INT, 1, false, true);

        private final GlVertexFormat format;

        private Compact() {
            GlVertexAttribute position = new GlVertexAttribute(GlVertexAttributeFormat.FLOAT, 3, false, 0, STRIDE, false);
            GlVertexAttribute color = new GlVertexAttribute(GlVertexAttributeFormat.UNSIGNED_BYTE, 4, true, 12, STRIDE, false);
            GlVertexAttribute light = new GlVertexAttribute(GlVertexAttributeFormat.UNSIGNED_INT, 1, false, 16, STRIDE, true);
            this.format = new GlVertexFormat(Map.of(POSITION, position, COLOR, color, LIGHT, light),
                    new GlVertexAttributeBinding[] {
                            new GlVertexAttributeBinding(0, position),
                            new GlVertexAttributeBinding(1, color),
                            new GlVertexAttributeBinding(2, light)
                    }, STRIDE);
        }

        @Override
        public GlVertexFormat getVertexFormat() {
            return this.format;
        }

        @Override
        public ChunkVertexEncoder getEncoder() {
            // Ignores material and section and writes no texture coordinates, which Sodium's chunk
            // vertices carry.
            return (ptr, material, vertices, section) -> {
                for (int i = 0; i < 4; i++) {
                    ChunkVertexEncoder.Vertex vertex = vertices[i];
                    long at = ptr + (long) i * STRIDE;
                    MemoryUtil.memPutFloat(at, vertex.x);
                    MemoryUtil.memPutFloat(at + 4, vertex.y);
                    MemoryUtil.memPutFloat(at + 8, vertex.z);
                    MemoryUtil.memPutInt(at + 12, vertex.color);
                    MemoryUtil.memPutInt(at + 16, vertex.light);
                }
                return ptr + STRIDE * 4L;
            };
        }
    }
}
