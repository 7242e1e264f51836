/*
 * Checks ProgramSourceInjectMixin's source handler, which rewrites the vertex source of solid
 * terrain shaders as Program.compileShader loads them. For the vanilla shader it adds Sable's
 * normal-shading and sky-light uniforms plus a brightness function, scales the lightmap coordinate
 * and multiplies the vertex colour. For an Iris terrain shader it adds uniforms and #define lines
 * that redirect iris_UV2 and iris_Color. Other shader names, sources without the anchors and
 * unreadable streams come back unchanged, and running the rewrite twice gives the same source.
 */
package xyz.telleza.contraptionlights.fixes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.Program;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.fixes.mixin.ProgramSourceInjectMixin;

class SableShadingInjectionTest {

    /**
     * Minimal vanilla terrain shader containing the lightmap call the rewrite anchors on.
     */
    static final String VANILLA = """
            #version 150
            in vec3 Position;
            in vec4 Color;
            in ivec2 UV2;
            in vec3 Normal;
            uniform sampler2D Sampler2;
            uniform mat4 ModelViewMat;
            out vec4 vertexColor;
            void main() {
                vertexColor = Color * minecraft_sample_lightmap(Sampler2, UV2);
            }
            """;

    /**
     * Minimal Iris-style terrain shader whose iris_UV2 and iris_Color inputs serve as anchors.
     */
    static final String IRIS = """
            #version 330
            in ivec2 iris_UV2;
            in vec4 iris_Color;
            in vec3 iris_Normal;
            uniform mat3 iris_NormalMat;
            out vec4 tint;
            void main() {
                tint = iris_Color * float(iris_UV2.y);
            }
            """;

    /** Runs the source through ProgramSourceInjectMixin's handler, as Program.compileShader would. */
    static Object compile(String name, InputStream source) throws Exception {
        // The handler is private and static, so it is found by reflection and invoked with a null
        // receiver.
        Method handler = ProgramSourceInjectMixin.class.getDeclaredMethod("clfixes$injectSource", Program.Type.class,
                String.class, InputStream.class, String.class, GlslPreprocessor.class);
        handler.setAccessible(true);
        // The name is passed both as the shader name and as the source name, with a vertex type
        // and no preprocessor.
        return handler.invoke(null, Program.Type.VERTEX, name, source, name, null);
    }

    static String compile(String name, String source) throws Exception {
        // The string is fed in as UTF-8 bytes, and the returned stream is read back the same way.
        InputStream in = (InputStream) compile(name, new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void rewritesVanillaTerrainShader() throws Exception {
        // The namespaced name is rewritten here, and the bare name rewrites the output again
        // below, so both forms are recognised.
        String out = compile("minecraft:rendertype_solid", VANILLA);
        int main = out.indexOf("void main() {");
        // There is still exactly one main, and each added declaration must come before it.
        assertEquals(main, out.lastIndexOf("void main() {"));
        for (String decl : new String[] {"uniform mat3 NormalMat;", "uniform float SableEnableNormalLighting;",
                "uniform float clfixes_ShadeMaster;", "uniform float SableSkyLightScale;",
                "uniform float clfixes_SkyMaster;", "float clfixes_block_brightness(vec3 n) {"}) {
            int at = out.indexOf(decl);
            assertTrue(at >= 0 && at < main, decl);
        }
        // Only the second lightmap coordinate, which the rewrite treats as sky light, is scaled,
        // blending from 1.0 towards SableSkyLightScale by clfixes_SkyMaster.
        assertTrue(out.contains("vertexColor = Color * minecraft_sample_lightmap(Sampler2, ivec2(UV2 * "
                + "vec2(1.0, mix(1.0, SableSkyLightScale, clfixes_SkyMaster))));"));
        // The colour is scaled by a brightness taken from the normal turned back into world space,
        // blended in by both shading switches multiplied together.
        assertTrue(out.contains("vertexColor.rgb *= mix(vec3(1.0), vec3(clfixes_block_brightness(inverse(NormalMat) * "
                + "(ModelViewMat * vec4(Normal, 0.0)).xyz)), SableEnableNormalLighting * clfixes_ShadeMaster);"));
        assertTrue(!out.contains("minecraft_sample_lightmap(Sampler2, UV2);"));
        // Feeding the rewritten source back in returns it unchanged.
        assertEquals(out, compile("rendertype_solid", out));
    }

    @Test
    void rewritesIrisTerrainShader() throws Exception {
        String out = compile("terrain_solid", IRIS);
        int main = out.indexOf("void main() {");
        // The new uniforms go directly after the iris_UV2 input, followed by a #define so that
        // every later use of iris_UV2 reads the scaled value.
        assertTrue(out.indexOf("in ivec2 iris_UV2;\nuniform float iris_SableSkyLightScale;\nuniform float clfixes_SkyMaster;\n"
                + "#define iris_UV2 ivec2(vec2(iris_UV2) * vec2(1.0, mix(1.0, iris_SableSkyLightScale, clfixes_SkyMaster)))") >= 0);
        assertTrue(out.contains("in vec4 iris_Color;\n#define iris_Color clfixes_shade(iris_Color)"));
        for (String decl : new String[] {"uniform float iris_SableEnableNormalLighting;", "uniform float clfixes_ShadeMaster;",
                "uniform mat4 gbufferModelViewInverse;", "float clfixes_block_brightness(vec3 n) {",
                "vec4 clfixes_shade(vec4 c) {"}) {
            int at = out.indexOf(decl);
            assertTrue(at >= 0 && at < main, decl);
        }
        assertTrue(out.contains("iris_SableEnableNormalLighting * clfixes_ShadeMaster"));
        assertEquals(out, compile("terrain_solid", out));
        // A pack that declares gbufferModelViewInverse itself gets no second declaration.
        String own = compile("terrain_solid", IRIS.replace("out vec4 tint;", "uniform mat4 gbufferModelViewInverse;\nout vec4 tint;"));
        assertEquals(own.indexOf("uniform mat4 gbufferModelViewInverse;"), own.lastIndexOf("uniform mat4 gbufferModelViewInverse;"));
    }

    @Test
    void leavesSourcesWithoutAnchorsOrOtherNames() throws Exception {
        // With the lightmap call replaced, the vanilla rewrite has no anchor and returns the
        // source untouched.
        String noAnchor = VANILLA.replace("minecraft_sample_lightmap(Sampler2, UV2)", "texelFetch(Sampler2, UV2 / 16, 0)");
        assertEquals(noAnchor, compile("rendertype_solid", noAnchor));
        // Removing both Iris inputs takes away the anchors for the Iris rewrite.
        String noInputs = IRIS.replace("in ivec2 iris_UV2;\nin vec4 iris_Color;\n", "");
        assertEquals(noInputs, compile("terrain_solid", noInputs));
        // Names other than the solid terrain shaders are not rewritten, even when the source has
        // the anchors.
        assertEquals(VANILLA, compile("rendertype_entity_solid", VANILLA));
        assertEquals(IRIS, compile("gbuffers_terrain", IRIS));
        // A stream that cannot be read is handed back as it was.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        };
        // A stream that fails on read comes back as the same object, not a copy.
        assertSame(broken, compile("rendertype_solid", broken));
    }
}
