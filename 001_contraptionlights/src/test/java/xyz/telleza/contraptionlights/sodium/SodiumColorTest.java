/*
 * Checks that SodiumColorVertexType extends Sodium's compact chunk vertex with one more 4-byte
 * integer attribute. It also checks that its encoder copies each vertex's packed colour into that
 * attribute, and that Sodium's chunk program binds the attribute to its slot. The second half
 * covers SodiumShaderSourceMixin's vertex-shader patch: it declares the input and scales v_Color
 * only when the extended format is switched on, the source is the opaque block shader and the
 * expected assignment is present. Patching an already patched source returns it unchanged.
 */
package xyz.telleza.contraptionlights.sodium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import net.caffeinemc.mods.sodium.client.gl.attribute.GlVertexAttributeBinding;
import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;
import net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkMeshFormats;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightPayload;
import xyz.telleza.contraptionlights.mixin.AppliedMixin;
import xyz.telleza.contraptionlights.mixin.sodium.SodiumChunkShaderMixin;
import xyz.telleza.contraptionlights.mixin.sodium.SodiumShaderSourceMixin;

class SodiumColorTest {

    /**
     * A minimal opaque block shader that still has the two anchors the patch looks for: the "out
     * vec4 v_Color;" declaration and the "v_Color = _vert_color" assignment.
     */
    private static final String OPAQUE = """
            in vec4 a_Color;
            out vec4 v_Color;
            void main() {
                v_Color = _vert_color * texture(u_LightTex, _vert_tex_light_coord);
            }
            """;

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    @AfterEach
    void cleanUp() {
        // The extended-format switch is static, so it is turned off after each test to keep one
        // test's patching out of the next.
        ColorLightFeature.setSodiumFormatExtended(false);
    }

    @Test
    void extendedFormatAppendsTheColourOfEachVertexAndTheShaderReadsIt() throws Exception {
        SodiumColorVertexType type = new SodiumColorVertexType(ChunkMeshFormats.COMPACT);
        // The extended vertex is 24 bytes, with the colour attribute in its last 4 bytes at offset
        // 20; every binding, including the first, uses that stride.
        assertEquals(24, type.getVertexFormat().getStride());
        GlVertexAttributeBinding[] bindings = type.getVertexFormat().getShaderBindings();
        GlVertexAttributeBinding color = bindings[bindings.length - 1];
        assertEquals(SodiumColorVertexType.attributeIndex(), color.getIndex());
        assertEquals(3, color.getIndex());
        assertEquals(20, color.getPointer());
        assertTrue(color.isIntType());
        assertEquals(24, bindings[0].getStride());

        ChunkVertexEncoder.Vertex[] quad = new ChunkVertexEncoder.Vertex[4];
        for (int i = 0; i < 4; i++) {
            quad[i] = new ChunkVertexEncoder.Vertex();
            quad[i].x = i;
            // Each vertex carries vanilla light bits plus a colour and a slot packed into the same
            // int; the middle colour value is the vertex index, so every vertex gets a different
            // value.
            quad[i].light = 0x00F000F0 | ColorLightPayload.pack(15, i, 9) | ColorLightPayload.packSlot(2);
        }
        // nmemCalloc gives 4 × 24 = 96 zeroed bytes off the Java heap, which the finally block
        // frees even when an assertion fails.
        long ptr = MemoryUtil.nmemCalloc(4, 24);
        try {
            // write returns the address just past the data it wrote: the base address plus 4
            // vertices × 24 bytes, which is 96.
            assertEquals(ptr + 96, type.getEncoder().write(ptr, 0, quad, 0));
            for (int i = 0; i < 4; i++) {
                assertEquals(i, MemoryUtil.memGetFloat(ptr + i * 24L));
                assertEquals(quad[i].light, MemoryUtil.memGetInt(ptr + i * 24L + 16));
                // For vertex 1 the attribute must read 15 | 1 << 8 | 9 << 16 | 2 << 24, which is
                // 34144527. The three colour arguments go into the low three bytes and the slot
                // goes into the top byte.
                assertEquals(15 | i << 8 | 9 << 16 | 2 << 24, MemoryUtil.memGetInt(ptr + i * 24L + 20));
            }
        } finally {
            MemoryUtil.nmemFree(ptr);
        }

        // Sodium's chunk program, built for that format, has the colour input bound to that slot.
        GlProgram program = AppliedMixin.of(SodiumChunkShaderMixin.class, ShaderChunkRenderer.class)
                .getConstructor(ChunkVertexType.class).newInstance(type).createShader("chunk_shader");
        assertEquals(3, program.getAttributeLocation(SodiumColorVertexType.ATTRIBUTE_NAME));
        // The vanilla colour input stays at location 1, so adding the new attribute does not move
        // the existing bindings.
        assertEquals(1, program.getAttributeLocation("a_Color"));

        // And its opaque vertex shader, loaded while the extended format is in use, declares and applies it.
        ColorLightFeature.setSodiumFormatExtended(true);
        String patched = loadSource("blocks/block_layer_opaque.vsh", OPAQUE);
        // The patch adds its uvec4 input above the output declaration and adds its multiply after
        // the original colour assignment, so the multiply scales the finished v_Color.
        assertTrue(patched.indexOf("in uvec4 a_LightColor;") < patched.indexOf("out vec4 v_Color;"));
        assertTrue(patched.contains("int cl_h = (int(a_LightColor.x) << 8)"));
        assertTrue(patched.indexOf("v_Color.rgb *=") > patched.indexOf("v_Color = _vert_color"));
        // Running the patch again on its own output changes nothing.
        assertEquals(patched, loadSource("blocks/block_layer_opaque.vsh", patched));
    }

    @Test
    void shaderIsLeftAloneWhenItCannotBePatched() throws Exception {
        ColorLightFeature.setSodiumFormatExtended(true);
        // The three sources below come back untouched: one without the assignment anchor, one with
        // a translucent shader path, and one loaded while the extended format is off.
        String noAnchor = OPAQUE.replace("v_Color = _vert_color", "v_Color = a_Color");
        assertEquals(noAnchor, loadSource("blocks/block_layer_opaque.vsh", noAnchor));
        assertEquals(OPAQUE, loadSource("blocks/block_layer_translucent.vsh", OPAQUE));
        ColorLightFeature.setSodiumFormatExtended(false);
        assertEquals(OPAQUE, loadSource("blocks/block_layer_opaque.vsh", OPAQUE));
    }

    /** What Sodium's shader loader returns for {@code sodium:<path>} once the mixin has run. */
    private static String loadSource(String path, String source) throws Exception {
        // The handler is private and static, so it is found by reflection and invoked with a null
        // receiver.
        Method patch = SodiumShaderSourceMixin.class.getDeclaredMethod("contraptionlights$patchChunkShader", String.class, ResourceLocation.class);
        patch.setAccessible(true);
        return (String) patch.invoke(null, source, ResourceLocation.fromNamespaceAndPath("sodium", path));
    }
}
