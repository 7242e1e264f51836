/*
 * Rewrites one Sodium vertex shader so each vertex reads the uvec4 palette-light attribute and
 * rescales its lit colour by a tint. The attribute and lookup code go in before the output
 * declaration. The tint block goes right after the line that first assigns v_Color, so it scales
 * the colour that already includes the lightmap.
 */
package xyz.telleza.contraptionlights.sodium;

import xyz.telleza.contraptionlights.light.color.AnimatedTintGlsl;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;

/**
 * Patches Sodium's opaque block-layer vertex shader, when the extended vertex format is active,
 * so each vertex blends in its decoded coloured-light contribution. The contribution replaces the
 * block-light part of the lightmap colour, keeping the sky part as it is.
 */
public final class SodiumColorShader {
    private static final String TARGET = "block_layer_opaque.vsh";
    private static final String DECLARATION = "out vec4 v_Color;";
    private static final String ANCHOR = "v_Color = _vert_color * texture(u_LightTex, _vert_tex_light_coord);";

    /**
     * Sky light alone is sampled at the lowest block-light texel centre (0.03125 = 0.5/16). The
     * block part is the difference, and its brightest channel scales the tint. Example: full 0.8,
     * sky 0.3 and tint (1, 0.5, 0) give lit (0.8, 0.55, 0.3), so v_Color is scaled by (1, 0.69,
     * 0.375). The 0.0039 floor keeps the division off zero.
     */
    private static final String TINT = """

            {
                int cl_h = (int(a_LightColor.x) << 8) | (int(a_LightColor.y) << 4) | int(a_LightColor.z);
                int cl_s = int(a_LightColor.w) & 3;
                if (cl_h > 0 || cl_s > 0) {
                    vec3 cl_st;
                    float cl_fs;
                    float cl_f1;
                    float cl_f2;
                    %s
                    vec3 cl_tint;
                    %s
                    vec3 cl_full = texture(u_LightTex, _vert_tex_light_coord).rgb;
                    vec3 cl_sky = texture(u_LightTex, vec2(0.03125, _vert_tex_light_coord.y)).rgb;
                    vec3 cl_block = max(cl_full - cl_sky, vec3(0.0));
                    float cl_level = max(cl_block.r, max(cl_block.g, cl_block.b));
                    vec3 cl_lit = cl_sky + cl_level * cl_tint;
                    v_Color.rgb *= cl_lit / max(cl_full, vec3(0.0039));
                }
            }""".formatted(
            AnimatedTintGlsl.indent(AnimatedTintGlsl.shares("cl_h", "cl_s", "cl_st", "cl_fs", "cl_f1", "cl_f2"), "            "),
            AnimatedTintGlsl.indent(AnimatedTintGlsl.blend("u_LightTex", "cl_st", "cl_fs", "cl_f1", "cl_f2", "cl_tint"), "            "));

    private SodiumColorShader() {}

    public static String patch(String name, String source) {
        if (source == null || !ColorLightFeature.isSodiumFormatExtended()) return source;
        // Skipping sources that already hold a_LightColor makes a second patch a no-op.
        if (!name.endsWith(TARGET) || source.contains("a_LightColor")) return source;
        if (!source.contains(DECLARATION) || !source.contains(ANCHOR)) return source;

        String patched = source.replace(DECLARATION,
                "in uvec4 a_LightColor;\n\n" + AnimatedTintGlsl.lookup("sampler2D") + "\n\n" + DECLARATION);
        return patched.replace(ANCHOR, ANCHOR + TINT);
    }
}
