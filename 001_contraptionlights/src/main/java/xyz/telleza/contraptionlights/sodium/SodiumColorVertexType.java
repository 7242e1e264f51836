/*
 * Wraps a Sodium chunk vertex type so every vertex it encodes carries four extra bytes of
 * palette-light after the wrapped layout. The constructor derives the widened stride and rebuilds
 * the wrapped format's bindings around it. getEncoder lets the wrapped encoder write a quad into
 * scratch memory. It then copies each vertex to its widened slot and appends a value packed from
 * that vertex's light field.
 */
package xyz.telleza.contraptionlights.sodium;

import java.util.HashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.gl.attribute.GlVertexAttribute;
import net.caffeinemc.mods.sodium.client.gl.attribute.GlVertexAttributeBinding;
import net.caffeinemc.mods.sodium.client.gl.attribute.GlVertexAttributeFormat;
import net.caffeinemc.mods.sodium.client.gl.attribute.GlVertexFormat;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.caffeinemc.mods.sodium.client.render.vertex.VertexFormatAttribute;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import xyz.telleza.contraptionlights.light.color.ColorLightPayload;

/**
 * An extended Sodium chunk vertex format that appends a {@code uvec4} palette-light attribute to
 * the wrapped format. The extra attribute is declared as an integer attribute, so the shader reads
 * it as {@code uvec4}, not {@code vec4}.
 */
public final class SodiumColorVertexType implements ChunkVertexType {
    public static final String ATTRIBUTE_NAME = "a_LightColor";
    /**
     * Four unsigned bytes, one per uvec4 component.
     */
    private static final int EXTRA_BYTES = 4;

    private static final VertexFormatAttribute LIGHT_COLOR =
            new VertexFormatAttribute("LIGHT_COLOR", GlVertexAttributeFormat.UNSIGNED_BYTE, 4, false, true);

    // The real OpenGL attribute slot, known only once the delegate's own attribute count is known.
    private static volatile int attributeIndex = -1;

    private final ChunkVertexType delegate;
    private final GlVertexFormat format;
    private final int srcStride;
    private final int dstStride;

    public SodiumColorVertexType(ChunkVertexType delegate) {
        this.delegate = delegate;
        GlVertexFormat base = delegate.getVertexFormat();
        this.srcStride = base.getStride();
        // Example: a wrapped stride of 20 bytes gives 24, with the palette-light at byte offset 20
        // of each vertex.
        this.dstStride = srcStride + EXTRA_BYTES;
        this.format = extend(base, srcStride, dstStride);
    }

    /** The attribute slot the palette-light becomes, or {@code -1} before the format is built. */
    public static int attributeIndex() {
        return attributeIndex;
    }

    /**
     * Each original binding keeps its index, component type, count and byte offset but gets the
     * new stride, so the wrapped attributes still line up inside the wider vertex. getSize() /
     * getCount() recovers the byte size of one component. The new attribute takes the slot after
     * the highest existing index and sits at offset, which is the old stride.
     */
    private static GlVertexFormat extend(GlVertexFormat base, int offset, int stride) {
        GlVertexAttributeBinding[] src = base.getShaderBindings();
        GlVertexAttributeBinding[] dst = new GlVertexAttributeBinding[src.length + 1];
        Map<VertexFormatAttribute, GlVertexAttribute> attributes = new HashMap<>();
        int nextIndex = 0;

        for (int i = 0; i < src.length; i++) {
            GlVertexAttributeBinding binding = src[i];
            GlVertexAttributeFormat format =
                    new GlVertexAttributeFormat(binding.getFormat(), binding.getSize() / binding.getCount());
            GlVertexAttribute attribute = new GlVertexAttribute(
                    format, binding.getCount(), binding.isNormalized(), binding.getPointer(), stride, binding.isIntType());
            dst[i] = new GlVertexAttributeBinding(binding.getIndex(), attribute);
            nextIndex = Math.max(nextIndex, binding.getIndex() + 1);
        }

        GlVertexAttribute attribute =
                new GlVertexAttribute(GlVertexAttributeFormat.UNSIGNED_BYTE, 4, false, offset, stride, true);
        dst[src.length] = new GlVertexAttributeBinding(nextIndex, attribute);
        attributes.put(LIGHT_COLOR, attribute);
        // Static, so each construction overwrites the slot reported by attributeIndex().
        attributeIndex = nextIndex;
        return new GlVertexFormat(attributes, dst, stride);
    }

    /**
     * Packs red, green, blue and the animated slot into one byte each, lowest to highest. Each
     * field must fit in 0..255 or it spills into the next byte.
     */
    private static int payload(ChunkVertexEncoder.Vertex vertex) {
        int light = vertex.light;
        return ColorLightPayload.red(light)
                | (ColorLightPayload.green(light) << 8)
                | (ColorLightPayload.blue(light) << 16)
                | (ColorLightPayload.slot(light) << 24);
    }

    @Override
    public GlVertexFormat getVertexFormat() {
        return format;
    }

    @Override
    public ChunkVertexEncoder getEncoder() {
        // The inner encoder writes each quad as 4 vertices of srcStride back to back; append after each one.
        ChunkVertexEncoder inner = delegate.getEncoder();
        int src = this.srcStride;
        int dst = this.dstStride;
        return (ptr, material, vertices, section) -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // Scratch holds one quad in the wrapped layout, and the try block pops it off the
                // LWJGL stack on exit.
                long scratch = stack.nmalloc(src * 4);
                inner.write(scratch, material, vertices, section);
                for (int i = 0; i < 4; i++) {
                    // Example with src 20 and dst 24: vertex 2 is copied from scratch+40 to
                    // ptr+48, and its payload is written at ptr+68.
                    MemoryUtil.memCopy(scratch + (long) i * src, ptr + (long) i * dst, src);
                    MemoryUtil.memPutInt(ptr + (long) i * dst + src, payload(vertices[i]));
                }
            }
            // The returned pointer is where the next quad begins, four widened vertices further
            // on.
            return ptr + dst * 4L;
        };
    }
}
