package xyz.telleza.contraptionlights.light.color;

/**
 * GLSL source snippets for decoding a light's hue and tinting its beam, with the caller's variable
 * names substituted into the templates. {@link #shares} splits a hue into a tint and channel shares;
 * {@link #blend} mixes the tint with the animated slot colors; {@link #lookup} declares the function
 * that reads an animated slot's color out of the lightmap written by {@link AnimatedLightmap}.
 * Pure string building.
 */
public final class AnimatedTintGlsl {
    private AnimatedTintGlsl() {
    }

    /**
     * The hue decode splitting {@code hue} into a normalized {@code tint} and the
     * {@code staticShare} / {@code firstShare} / {@code secondShare} weights, branching on {@code slot}:
     * slot 3 uses the packed mixed form, slot 0 a plain 4-bit-per-channel color, and any other slot
     * gives the remainder of the static share to animated slot 1 or 2.
     */
    public static String shares(String hue, String slot, String tint, String staticShare,
                                String firstShare, String secondShare) {
        // Format arguments: %1..%6 are the caller's names; %7 = 3 (mixed slot), %8 = 7, %9 = 14,
        // %10 = 3, %11 = 511, %12 = 7. Slot 3 layout: bits 6-8 give the static weight out of 7.
        // When that weight is 0, bits 9-11 join bits 0-5 into a 9-bit first share over 511. For
        // example, 4 in bits 9-11 gives 256/511, about 0.5. Otherwise bits 0-5 are a 2-bit RGB
        // tint over 3, and bits 9-11 take sevenths of the remainder for slot 1. Other slots: bits
        // 6-7 pick the full channel, bits 3-5 and 0-2 the other two over 7, and bits 8-11 the
        // static share over 14. The cl_ prefix keeps generated locals apart from the caller's
        // names.
        return """
                if (%2$s == %7$d) {
                    int cl_pk = (%1$s >> 6) & 7;
                    if (cl_pk == 0) {
                        %3$s = vec3(0.0);
                        %4$s = 0.0;
                        %5$s = float((((%1$s >> 9) & 7) << 6) | (%1$s & 63)) / %11$d.0;
                        %6$s = 1.0 - %5$s;
                    } else {
                        %3$s = vec3(float((%1$s >> 4) & 3), float((%1$s >> 2) & 3), float(%1$s & 3)) / %10$d.0;
                        %4$s = float(cl_pk) / %8$d.0;
                        %5$s = (1.0 - %4$s) * float((%1$s >> 9) & 7) / %8$d.0;
                        %6$s = 1.0 - %4$s - %5$s;
                    }
                } else if (%2$s == 0) {
                    int cl_k = max((%1$s >> 8) & 15, max((%1$s >> 4) & 15, %1$s & 15));
                    %3$s = cl_k > 0
                            ? vec3(float((%1$s >> 8) & 15), float((%1$s >> 4) & 15), float(%1$s & 15)) / float(cl_k)
                            : vec3(0.0);
                    %4$s = 1.0;
                    %5$s = 0.0;
                    %6$s = 0.0;
                } else {
                    float cl_a = float((%1$s >> 3) & 7) / %12$d.0;
                    float cl_b = float(%1$s & 7) / %12$d.0;
                    int cl_mx = (%1$s >> 6) & 3;
                    %3$s = cl_mx == 0 ? vec3(1.0, cl_a, cl_b)
                            : (cl_mx == 1 ? vec3(cl_a, 1.0, cl_b) : vec3(cl_a, cl_b, 1.0));
                    %4$s = float((%1$s >> 8) & 15) / %9$d.0;
                    %5$s = %2$s == 1 ? 1.0 - %4$s : 0.0;
                    %6$s = %2$s == 2 ? 1.0 - %4$s : 0.0;
                }"""
                .formatted(hue, slot, tint, staticShare, firstShare, secondShare,
                        ColorLightPayload.BOTH, ColorLightPayload.PAIR_STEPS, ColorLightPayload.SHARE_STEPS,
                        ColorLightPayload.PAIR_LEVEL, ColorLightPayload.PAIR_FINE_STEPS, ColorLightPayload.HUE_LEVEL);
    }

    /**
     * Mixes the squared {@code tint} weighted by {@code staticShare} with the two animated slot colors
     * weighted by their shares, then normalizes by the strongest channel and takes the square root
     * into {@code out} (white when everything is zero).
     */
    public static String blend(String sampler, String tint, String staticShare, String firstShare,
                               String secondShare, String out) {
        // The tint is squared because cl_animated returns squared colors; mixing happens in that
        // squared space and sqrt maps back. Example: tint (1,0,0) and slot (0,0,1) at 0.5 each
        // give (0.5,0,0.5), scaled to (1,0,1), sqrt (1,0,1). The declared cl_mixed and cl_hi allow
        // one use per scope. Shares 0 and 1 address slots 1 and 2.
        return """
                vec3 cl_mixed = %2$s * %2$s * %3$s;
                if (%4$s > 0.0) {
                    cl_mixed += cl_animated(%1$s, 0) * %4$s;
                }
                if (%5$s > 0.0) {
                    cl_mixed += cl_animated(%1$s, 1) * %5$s;
                }
                float cl_hi = max(cl_mixed.r, max(cl_mixed.g, cl_mixed.b));
                %6$s = cl_hi > 0.0 ? sqrt(cl_mixed / cl_hi) : vec3(1.0);"""
                .formatted(sampler, tint, staticShare, firstShare, secondShare, out);
    }

    /**
     * The decoder {@link #blend} calls: shader functions can't see locals, so the sampler is a
     * parameter, declared with its own type. Returns the squared stored color.
     */
    public static String lookup(String samplerType) {
        // This must be emitted at global scope ahead of any code from blend that calls it. cl_slot
        // is 0-based, matching AnimatedLightmap.column(slot, 0) = (slot - 1) * 3.
        return """
                vec3 cl_animated(%s cl_tex, int cl_slot) {
                    int cl_at = cl_slot * 3;
                    vec3 cl_c = vec3(
                            texelFetch(cl_tex, ivec2(cl_at, %d), 0).a,
                            texelFetch(cl_tex, ivec2(cl_at + 1, %d), 0).a,
                            texelFetch(cl_tex, ivec2(cl_at + 2, %d), 0).a);
                    return cl_c * cl_c;
                }"""
                .formatted(samplerType, AnimatedLightmap.ROW, AnimatedLightmap.ROW, AnimatedLightmap.ROW);
    }

    /** Re-indents a multi-line snippet under a call-site indent, for nesting inside generated code. */
    public static String indent(String source, String prefix) {
        // The first line gets no prefix; it relies on the indent already at the insertion point.
        return source.replace("\n", "\n" + prefix);
    }
}
