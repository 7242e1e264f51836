/*
 * Checks the source-file mixin that patches Flywheel's GLSL for coloured light. parse invokes the
 * private static contraptionlights$patchSource directly on trimmed shader excerpts, with a loader
 * that answers null. The assertions look for inserted code at fixed anchor lines and check that
 * unknown files, a missing anchor, or the extended format being off leave the source unchanged.
 * The extended format is switched on before all tests and after each, and off once they finish.
 */
package xyz.telleza.contraptionlights.flywheel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.engine_room.flywheel.backend.glsl.LoadResult;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.mixin.flywheel.FlywheelSourceFileMixin;

class FlywheelColorShaderTest {

    /**
     * A trimmed light_lut.glsl that keeps only the lines the assertions below check around.
     */
    private static final String LIGHT_LUT = """
            const uint _FLW_LIGHT_SECTION_SIZE_BYTES = _FLW_SOLID_SIZE_BYTES + _FLW_LIGHT_SIZE_BYTES;
            bool _flw_isSolid(uint sectionOffset, uvec3 blockInSectionPos) {
                return false;
            }
            bool flw_lightFetch(ivec3 blockPos, out vec2 lightCoord) {
                lightCoord = vec2(_flw_lightAt(sectionOffset, blockInSectionPos)) * _FLW_LIGHT_NORMALIZER;
                return true;
            }
            bool flw_light(vec3 worldPos, vec3 normal, out FlwLightAo light) {
                #ifdef X
                #endif

                return true;
            }
            """;

    /**
     * A trimmed common.frag whose two lines serve as anchors for the fragment patch.
     */
    private static final String COMMON_FRAG = """
            void _flw_main() {
                flw_fragLight = flw_vertexLight;
                lightColor = texture(flw_lightTex, clamp(flw_fragLight, 0.5 / 16.0, 15.5 / 16.0));
            }
            """;

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
        setExtended(true);
    }

    @AfterEach
    void reset() throws Exception {
        setExtended(true);
    }

    @AfterAll
    static void stop() throws Exception {
        setExtended(false);
    }

    /** The extended section size is set through Flywheel's LightStorage, which needs the mixin applied. */
    private static void setExtended(boolean extended) throws Exception {
        Field field = FlywheelColorFormat.class.getDeclaredField("extended");
        field.setAccessible(true);
        field.setBoolean(null, extended);
    }

    /** What Flywheel parses for {@code name} once the source-file mixin has run. */
    private static String parse(String name, String source) throws Exception {
        Method patch = FlywheelSourceFileMixin.class.getDeclaredMethod("contraptionlights$patchSource",
                String.class, Function.class, ResourceLocation.class);
        patch.setAccessible(true);
        // Every include lookup returns null, so the patch has to work from the given text alone.
        Function<ResourceLocation, LoadResult> loader = location -> null;
        return (String) patch.invoke(null, source, loader, ResourceLocation.parse(name));
    }

    @Test
    void lightShadersReadTheColourBlock() throws Exception {
        String lut = parse("flywheel:internal/light_lut.glsl", LIGHT_LUT);
        // In the lookup table, the colour size is added to the section size and _cl_colorAt is
        // declared before _flw_isSolid. The tint is fetched after the normaliser line, and
        // computed after the #ifdef block in flw_light.
        assertTrue(lut.contains("+ _FLW_LIGHT_SIZE_BYTES + _cl_COLOR_SIZE_BYTES;"));
        assertTrue(lut.indexOf("uint _cl_colorAt(") < lut.indexOf("bool _flw_isSolid("));
        assertTrue(lut.contains("* _FLW_LIGHT_NORMALIZER;\n    _cl_tintFromCell(sectionOffset, blockInSectionPos);\n    return true;"));
        assertTrue(lut.contains("_cl_computeTint(sectionOffset, blockInSectionPos, worldPos);\n\n    return true;\n}"));

        String frag = parse("flywheel:internal/common.frag", COMMON_FRAG);
        // Colour decoding has to come after flw_fragLight is set.
        assertTrue(frag.indexOf("_cl_decode(int(_cl_hue)") > frag.indexOf("flw_fragLight = flw_vertexLight;"));
        assertTrue(frag.contains("lightColor.rgb = _cl_sky + _cl_level * _cl_used;"));

        String embedded = "void flw_embedded() {\n    #ifdef A\n    #endif\n}";
        // Without a scene id declared, flw_lightFetch is called with position and output only.
        // When flw_vertexLightingSceneId is declared, 0u is passed as the first argument.
        assertTrue(parse("flywheel:light/smooth_when_embedded.glsl", embedded)
                .contains("flw_lightFetch(ivec3(floor(flw_vertexPos.xyz)) + flw_renderOrigin, _cl_unused);"));
        assertTrue(parse("flywheel:light/smooth_when_embedded.glsl", "uint flw_vertexLightingSceneId;\n" + embedded)
                .contains("flw_lightFetch(0u, ivec3("));

        // A file name the patch does not handle comes back unchanged.
        assertEquals(COMMON_FRAG, parse("flywheel:internal/other.frag", COMMON_FRAG));
        setExtended(false);
        // With the extended format off, even light_lut.glsl comes back unchanged.
        assertEquals(LIGHT_LUT, parse("flywheel:internal/light_lut.glsl", LIGHT_LUT));
    }

    @Test
    void missingAnchorLeavesThatPartUnpatched() throws Exception {
        // The anchor line is replaced, so the text before lightColor must stay as it was while the
        // lightColor patch is still applied. Each anchor works on its own.
        String changed = COMMON_FRAG.replace("flw_fragLight = flw_vertexLight;", "flw_fragLight = vec2(1.);");
        String frag = parse("flywheel:internal/common.frag", changed);
        assertTrue(frag.startsWith(changed.substring(0, changed.indexOf("lightColor"))));
        assertTrue(frag.contains("lightColor.rgb = _cl_sky"));

        // Source with none of the anchors is returned exactly as given.
        String foreign = "void main() {}";
        assertEquals(foreign, parse("flywheel:internal/light_lut.glsl", foreign));
    }
}
