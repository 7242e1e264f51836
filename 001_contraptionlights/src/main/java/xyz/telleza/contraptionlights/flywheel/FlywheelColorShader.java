/*
 * Rewrites Flywheel's GLSL sources as they load so that per-block light colour, stored next to
 * Flywheel's light data, tints the final lighting. patch picks the edits by shader id. The light
 * lookup source gains a larger section layout, colour decoding and tint calls. The common fragment
 * source unpacks colour carried in instance light and recolours the lightmap sample, and the
 * embedded-light source gains a fetch that fills the tint. The tint lives in shader globals that
 * the fetch code writes and the fragment code reads.
 */
package xyz.telleza.contraptionlights.flywheel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.StatusNotices;
import xyz.telleza.contraptionlights.light.color.AnimatedTintGlsl;

public final class FlywheelColorShader {

    private static final String LIGHT_LUT = "flywheel:internal/light_lut.glsl";
    private static final String COMMON_FRAG = "flywheel:internal/common.frag";

    private static final String SECTION_SIZE_ANCHOR = "const uint _FLW_LIGHT_SECTION_SIZE_BYTES = _FLW_SOLID_SIZE_BYTES + _FLW_LIGHT_SIZE_BYTES;";
    /**
     * Each section grows by two bytes per block for a 14-bit colour word, and the colour words
     * start right after the solid and light bytes, counted in 32-bit ints because the buffer is
     * read through _flw_indexLight.
     */
    private static final String SECTION_SIZE_PATCH =
            "const uint _cl_COLOR_SIZE_BYTES = _FLW_BLOCKS_PER_SECTION * 2u;\n" +
            "const uint _cl_COLOR_START_INTS = (_FLW_SOLID_SIZE_BYTES + _FLW_LIGHT_SIZE_BYTES) / 4u;\n" +
            "const uint _FLW_LIGHT_SECTION_SIZE_BYTES = _FLW_SOLID_SIZE_BYTES + _FLW_LIGHT_SIZE_BYTES + _cl_COLOR_SIZE_BYTES;";

    private static final String FETCH_ANCHOR = "bool _flw_isSolid(uint sectionOffset, uvec3 blockInSectionPos) {";
    /**
     * Inserted before _flw_isSolid, ending by restating its header so the anchored line survives.
     * _cl_colorAt addresses an 18-wide padded grid: x=1, y=0, z=0 gives byteOffset 2, int index 0
     * and a 16-bit shift, so each int holds two words. The low 12 bits are the hue and bits 12–13
     * the slot passed to _cl_decode, and a zero word means no colour. _cl_store scales the colour
     * so its brightest channel is 1 and turns the three sums into shares; with zero total it keeps
     * the neutral defaults.
     */
    private static final String FETCH_PATCH = """
            vec3 _cl_tint = vec3(1.);
            float _cl_tintWeight = 0.;
            vec3 _cl_shares = vec3(1., 0., 0.);

            %s

            void _cl_decode(int cl_h, int cl_s, out vec3 st, out float fs, out float f1, out float f2) {
                %s
            }

            uint _cl_colorAt(uint sectionOffset, uvec3 blockInSectionPos) {
                uint byteOffset = (blockInSectionPos.x + blockInSectionPos.z * 18u + blockInSectionPos.y * 18u * 18u) * 2u;
                uint raw = _flw_indexLight(sectionOffset + _cl_COLOR_START_INTS + (byteOffset >> 2u));
                return (raw >> ((byteOffset & 3u) << 3u)) & 0x3FFFu;
            }

            void _cl_store(vec3 acc, float first, float second) {
                float m = max(acc.r, max(acc.g, acc.b));
                float total = m + first + second;
                if (total <= 0.) {
                    return;
                }
                _cl_tint = m > 0. ? acc / m : vec3(1.);
                _cl_shares = vec3(m, first, second) / total;
                _cl_tintWeight = 1.;
            }

            void _cl_computeTint(uint sectionOffset, ivec3 blockInSectionPos, vec3 worldPos) {
                uvec3 lowest = uvec3(blockInSectionPos + ivec3(floor(fract(worldPos) - 0.5)));
                vec3 t = fract(worldPos - 0.5);
                vec3 acc = vec3(0.);
                float acc1 = 0.;
                float acc2 = 0.;

                #define _CL_TAP(_x, _y, _z) { \\
                    uvec3 at = lowest + uvec3(_x, _y, _z); \\
                    uint raw = _cl_colorAt(sectionOffset, at); \\
                    if (raw != 0u) { \\
                        float w = (_x == 0u ? 1. - t.x : t.x) * (_y == 0u ? 1. - t.y : t.y) * (_z == 0u ? 1. - t.z : t.z); \\
                        w *= float(_flw_lightAt(sectionOffset, at).x); \\
                        vec3 st; float fs; float f1; float f2; \\
                        _cl_decode(int(raw & 0xFFFu), int((raw >> 12u) & 3u), st, fs, f1, f2); \\
                        acc += st * (w * fs); \\
                        acc1 += w * f1; \\
                        acc2 += w * f2; \\
                    } \\
                }

                _CL_TAP(0u, 0u, 0u)
                _CL_TAP(1u, 0u, 0u)
                _CL_TAP(0u, 0u, 1u)
                _CL_TAP(1u, 0u, 1u)
                _CL_TAP(0u, 1u, 0u)
                _CL_TAP(1u, 1u, 0u)
                _CL_TAP(0u, 1u, 1u)
                _CL_TAP(1u, 1u, 1u)

                _cl_store(acc, acc1, acc2);
            }

            void _cl_tintFromCell(uint sectionOffset, uvec3 blockInSectionPos) {
                uint raw = _cl_colorAt(sectionOffset, blockInSectionPos);
                if (raw == 0u) {
                    return;
                }
                vec3 st; float fs; float f1; float f2;
                _cl_decode(int(raw & 0xFFFu), int((raw >> 12u) & 3u), st, fs, f1, f2);
                _cl_store(st * fs, f1, f2);
            }

            bool _flw_isSolid(uint sectionOffset, uvec3 blockInSectionPos) {""".formatted(
            AnimatedTintGlsl.lookup("sampler2D"), AnimatedTintGlsl.indent(
                    AnimatedTintGlsl.shares("cl_h", "cl_s", "st", "fs", "f1", "f2"), "    "));

    /**
     * In the flat, non-interpolated fetch the tint comes from the single cell being lit, just
     * before the function returns true.
     */
    private static final String FETCH_TINT_ANCHOR =
            "lightCoord = vec2(_flw_lightAt(sectionOffset, blockInSectionPos)) * _FLW_LIGHT_NORMALIZER;\n    return true;";
    private static final String FETCH_TINT_PATCH =
            "lightCoord = vec2(_flw_lightAt(sectionOffset, blockInSectionPos)) * _FLW_LIGHT_NORMALIZER;\n    _cl_tintFromCell(sectionOffset, blockInSectionPos);\n    return true;";

    /**
     * At the end of the smoothing path, after its #endif, the tint is weighted trilinearly over
     * the eight surrounding cells and by each cell's block light.
     */
    private static final String TINT_CALL_ANCHOR = "    #endif\n\n    return true;\n}";
    private static final String TINT_CALL_PATCH =
            "    #endif\n\n    _cl_computeTint(sectionOffset, blockInSectionPos, worldPos);\n\n    return true;\n}";

    private static final String EMBEDDED_LIGHT = "flywheel:light/smooth_when_embedded.glsl";
    private static final String EMBEDDED_ANCHOR = "    #endif\n}";
    /**
     * Adds an #else branch that calls flw_lightFetch for the vertex's block only to set the tint
     * globals, discarding the returned light coordinate; the two variants differ only in the
     * leading scene argument.
     */
    private static final String EMBEDDED_PATCH_SABLE =
            "    #else\n    vec2 _cl_unused;\n    flw_lightFetch(0u, ivec3(floor(flw_vertexPos.xyz)) + flw_renderOrigin, _cl_unused);\n    #endif\n}";
    private static final String EMBEDDED_PATCH_STOCK =
            "    #else\n    vec2 _cl_unused;\n    flw_lightFetch(ivec3(floor(flw_vertexPos.xyz)) + flw_renderOrigin, _cl_unused);\n    #endif\n}";

    /**
     * Scaled by 256, x holds the block level in bits 4–7, red in 8–11 and blue's low three bits in
     * 12–14, while y holds sky in 4–7, green in 8–11, blue's top bit in 12 and the slot in 13–14.
     * For x = 0x25F0 that is block level 15, red 5 and blue low bits 2. When hue or slot is
     * non-zero, flw_fragLight is reduced to the plain levels over 16 for the lightmap lookup.
     */
    private static final String INSTANCE_LIGHT_ANCHOR = "flw_fragLight = flw_vertexLight;";
    private static final String INSTANCE_LIGHT_PATCH =
            "flw_fragLight = flw_vertexLight;\n" +
            "    {\n" +
            "        uvec2 _cl_packed = uvec2(round(flw_fragLight * 256.));\n" +
            "        uint _cl_r = (_cl_packed.x >> 8u) & 15u;\n" +
            "        uint _cl_g = (_cl_packed.y >> 8u) & 15u;\n" +
            "        uint _cl_b = ((_cl_packed.x >> 12u) & 7u) | (((_cl_packed.y >> 12u) & 1u) << 3u);\n" +
            "        uint _cl_slot = (_cl_packed.y >> 13u) & 3u;\n" +
            "        uint _cl_hue = (_cl_r << 8u) | (_cl_g << 4u) | _cl_b;\n" +
            "        if (_cl_hue > 0u || _cl_slot > 0u) {\n" +
            "            vec3 st; float fs; float f1; float f2;\n" +
            "            _cl_decode(int(_cl_hue), int(_cl_slot), st, fs, f1, f2);\n" +
            "            _cl_store(st * fs, f1, f2);\n" +
            "            flw_fragLight = vec2((_cl_packed >> 4u) & 15u) / 16.0;\n" +
            "        }\n" +
            "    }";

    /**
     * Only when a tint was stored, the lightmap is sampled again at block level zero to isolate
     * sky light. The block part is the per-channel excess over that, and its brightest channel
     * scales _cl_used before it is added back to the sky. A block part of (0.6, 0.5, 0.4) gives
     * level 0.6.
     */
    private static final String LIGHT_SAMPLE_ANCHOR =
            "lightColor = texture(flw_lightTex, clamp(flw_fragLight, 0.5 / 16.0, 15.5 / 16.0));";
    private static final String LIGHT_SAMPLE_PATCH =
            ("lightColor = texture(flw_lightTex, clamp(flw_fragLight, 0.5 / 16.0, 15.5 / 16.0));\n" +
            "        if (_cl_tintWeight > 0.) {\n" +
            "            vec3 _cl_used;\n" +
            "            %s\n" +
            "            vec3 _cl_sky = texture(flw_lightTex, clamp(vec2(0.5 / 16.0, flw_fragLight.y), 0.5 / 16.0, 15.5 / 16.0)).rgb;\n" +
            "            vec3 _cl_block = max(lightColor.rgb - _cl_sky, vec3(0.));\n" +
            "            float _cl_level = max(_cl_block.r, max(_cl_block.g, _cl_block.b));\n" +
            "            lightColor.rgb = _cl_sky + _cl_level * _cl_used;\n" +
            "        }").formatted(AnimatedTintGlsl.indent(
                    AnimatedTintGlsl.blend("flw_lightTex", "_cl_tint", "_cl_shares.x", "_cl_shares.y",
                            "_cl_shares.z", "_cl_used"), "                "));

    private FlywheelColorShader() {
    }

    public static String patch(ResourceLocation name, String source) {
        // With null arguments, or when FlywheelColorFormat.isExtended() is false, nothing is
        // edited; unknown shader ids also fall through unchanged.
        if (name == null || source == null || !FlywheelColorFormat.isExtended()) {
            return source;
        }
        String id = name.toString();
        if (LIGHT_LUT.equals(id)) {
            return patchLightLut(source);
        }
        if (COMMON_FRAG.equals(id)) {
            // The instance unpacking precedes the lightmap sample in the source, so its stored
            // tint and rewritten light coordinate are in place when LIGHT_SAMPLE_PATCH reads them.
            String patched = replaceOnce(source, INSTANCE_LIGHT_ANCHOR, INSTANCE_LIGHT_PATCH);
            return replaceOnce(patched, LIGHT_SAMPLE_ANCHOR, LIGHT_SAMPLE_PATCH);
        }
        if (EMBEDDED_LIGHT.equals(id)) {
            // Sources declaring a lighting scene id use the lightFetch overload that takes a scene argument.
            return replaceOnce(source, EMBEDDED_ANCHOR,
                    source.contains("flw_vertexLightingSceneId") ? EMBEDDED_PATCH_SABLE : EMBEDDED_PATCH_STOCK);
        }
        return source;
    }

    /**
     * The four edits run in order on the same text; a missing anchor skips only that edit and the
     * later ones still run.
     */
    private static String patchLightLut(String source) {
        String patched = replaceOnce(source, SECTION_SIZE_ANCHOR, SECTION_SIZE_PATCH);
        patched = replaceOnce(patched, FETCH_ANCHOR, FETCH_PATCH);
        patched = replaceOnce(patched, FETCH_TINT_ANCHOR, FETCH_TINT_PATCH);
        return replaceOnce(patched, TINT_CALL_ANCHOR, TINT_CALL_PATCH);
    }

    /**
     * Anchors already logged, kept in a concurrent set so each missing anchor is logged once
     * across threads.
     */
    private static final Set<String> reportedAnchors = ConcurrentHashMap.newKeySet();
    /**
     * A single in-game notice covers every missing anchor.
     */
    private static volatile boolean noticeShown;

    // Replaces the first occurrence of the anchor; if it is missing, warns (once per anchor) and returns the source unchanged.
    private static String replaceOnce(String source, String anchor, String replacement) {
        int index = source.indexOf(anchor);
        if (index < 0) {
            if (reportedAnchors.add(anchor)) {
                ContraptionLights.LOGGER.warn(
                        "Flywheel shader source did not match the expected form, so coloured light on "
                                + "Flywheel-rendered content is off. Missing anchor:\n{}", anchor);
            }
            if (!noticeShown) {
                noticeShown = true;
                StatusNotices.warn("Coloured light on contraptions is off because this Flywheel version's "
                        + "shaders differ from the expected ones. The rest of the mod is unaffected.");
            }
            return source;
        }
        // Only the first occurrence is replaced; text before and after it is kept as it was.
        return source.substring(0, index) + replacement + source.substring(index + anchor.length());
    }
}
