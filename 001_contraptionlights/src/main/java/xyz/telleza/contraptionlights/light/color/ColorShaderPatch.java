/*
 * Rewrites GLSL shader text by finding the UV2 input declaration and the main function after it in
 * a comment-blanked copy, then renaming every UV2 use inside main to a masked alias declared at
 * the top of main. For an ivec2 UV2 it also splits the first suitable Sampler2 call assignment
 * into a saved full sample plus a tint block, locating the call with backward and forward
 * parenthesis scans. The helpers all work on raw indices into that blanked body text. Source that
 * already contains the alias name is returned unchanged, so patching twice has no further effect.
 */
package xyz.telleza.contraptionlights.light.color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites a world shader so that its {@code UV2} lightmap coordinate is read through a masked alias,
 * and, when {@code UV2} is an {@code ivec2}, tints the first lightmap sample assigned from
 * {@code Sampler2} by the hue packed into the upper bits of {@code UV2}.
 *
 * <p>The tint only recolours the block-light part of the sample: the sky-only sample is subtracted,
 * the strongest remaining channel is taken as the block level, and that level is re-applied in the
 * tint colour on top of the sky light.
 */
public final class ColorShaderPatch {

    /**
     * Besides naming the masked coordinate, this name is the marker patch checks to skip sources
     * it has already rewritten.
     */
    private static final String ALIAS = "cl_uv2";
    /**
     * Holds the untouched lightmap sample so the tint block can compare it against the sky-only
     * sample.
     */
    private static final String FULL = "cl_full";

    /**
     * Matches a whole line "in vec2 UV2;" or "in ivec2 UV2;", optionally after a layout qualifier;
     * group 1 captures the type, and (?m) lets ^ anchor at each line start.
     */
    private static final Pattern DECLARATION =
            Pattern.compile("(?m)^[ \\t]*(?:layout\\s*\\([^)]*\\)\\s*)?in\\s+(i?vec2)\\s+UV2\\s*;");
    private static final Pattern MAIN = Pattern.compile("void\\s+main\\s*\\([^)]*\\)\\s*\\{");
    /**
     * Word boundaries keep identifiers such as myUV2 or UV2x from being rewritten.
     */
    private static final Pattern UV2_TOKEN = Pattern.compile("\\bUV2\\b");
    private static final Pattern ALIAS_TOKEN = Pattern.compile("\\b" + ALIAS + "\\b");

    private ColorShaderPatch() {
    }

    /**
     * Returns the patched shader, or the original source when it is null, already patched, or has no
     * {@code UV2} input followed by a {@code main} function.
     */
    public static String patch(String source) {
        if (source == null || source.contains(ALIAS)) {
            return source;
        }
        // The result is assembled from this copy, so a patched shader comes back with its comments
        // turned into spaces.
        String clean = blankComments(source);

        Matcher declaration = DECLARATION.matcher(clean);
        if (!declaration.find()) {
            return source;
        }

        Matcher main = MAIN.matcher(clean);
        // The search starts at the end of the declaration, so a main appearing before the UV2
        // declaration is not patched.
        if (!main.find(declaration.end())) {
            return source;
        }

        String type = declaration.group(1);
        boolean integer = type.startsWith("i");

        // Every UV2 read inside main goes through the masked alias; the tint block added afterwards
        // still reads the raw UV2 for the packed hue bits.
        String body = UV2_TOKEN.matcher(clean.substring(main.end())).replaceAll(ALIAS);

        // The mask keeps the low 8 bits of each component, for example 0x1F0 becomes 0xF0 (240); a
        // vec2 is converted to ivec2, masked, and converted back.
        String alias = "\n" + type + " " + ALIAS + " = "
                + (integer ? "UV2 & 0xFF" : "vec2(ivec2(UV2) & 0xFF)") + ";\n";
        // The lookup helper is added only for ivec2 UV2, and it is added even when tint finds no
        // Sampler2 call to rewrite.
        String patched = clean.substring(0, main.start())
                + (integer ? AnimatedTintGlsl.lookup("sampler2D") + "\n\n" : "")
                + clean.substring(main.start(), main.end())
                + alias
                + (integer ? tint(body) : body);
        if (patched.contains(FULL) && !patched.contains("vec4 " + FULL)) {
            return source; // the shader already uses the name cl_full without our declaration
        }
        return patched;
    }

    private static String blankComments(String source) {
        char[] out = source.toCharArray();
        int i = 0;
        while (i < out.length - 1) {
            if (out[i] == '/' && out[i + 1] == '/') {
                while (i < out.length && out[i] != '\n') {
                    out[i++] = ' ';
                }
                continue;
            }
            if (out[i] == '/' && out[i + 1] == '*') {
                out[i++] = ' ';
                out[i++] = ' ';
                while (i < out.length && !(out[i] == '*' && i + 1 < out.length && out[i + 1] == '/')) {
                    if (out[i] != '\n') {
                        out[i] = ' ';
                    }
                    i++;
                }
                if (i < out.length) {
                    out[i++] = ' ';
                    out[i++] = ' ';
                }
                continue;
            }
            i++;
        }
        return new String(out);
    }

    /**
     * Only the first Sampler2 call that sits to the right of an '=' in a complete statement and
     * reads the alias is rewritten. For "color = texture(Sampler2, cl_uv2) * c;" the output is
     * "vec4 cl_full = texture(Sampler2, cl_uv2);", then "color = cl_full * c;", then the tint
     * block targeting color. If no call qualifies, the body is returned unchanged.
     */
    private static String tint(String body) {
        int sampler = body.indexOf("Sampler2");
        while (sampler >= 0) {
            int callStart = callStart(body, sampler);
            // The opening parenthesis searched for is the one following the function name that
            // callStart found, so matchingParen starts just inside that call.
            int callEnd = callStart < 0 ? -1 : matchingParen(body, body.indexOf('(', callStart) + 1);
            if (callEnd < 0) {
                sampler = body.indexOf("Sampler2", sampler + 1);
                continue;
            }

            int stmtStart = statementStart(body, callStart);
            int stmtEnd = body.indexOf(';', callEnd);
            int assign = body.indexOf('=', stmtStart);
            String call = body.substring(callStart, callEnd + 1);
            if (stmtEnd >= 0 && assign >= 0 && assign < callStart && ALIAS_TOKEN.matcher(call).find()) {
                String target = target(body.substring(stmtStart, assign));
                if (target != null) {
                    // Replacing the alias with ivec2(0, cl_uv2.y) repeats the same lookup with the
                    // block coordinate zeroed, which gives the sky-only sample.
                    String sky = ALIAS_TOKEN.matcher(call).replaceAll("ivec2(0, " + ALIAS + ".y)");
                    String statement = body.substring(stmtStart, stmtEnd + 1);
                    return body.substring(0, stmtStart)
                            + "vec4 " + FULL + " = " + call + ";\n"
                            + statement.substring(0, callStart - stmtStart) + FULL
                            + statement.substring(callEnd + 1 - stmtStart)
                            + tintBlock(target, sky, name(body, sampler))
                            + body.substring(stmtEnd + 1);
                }
            }
            // The search resumes after the call's closing parenthesis, so a second Sampler2 inside
            // the same call is not tried again.
            sampler = body.indexOf("Sampler2", callEnd);
        }
        return body;
    }

    /**
     * The block is wrapped in braces so its cl_ locals cannot clash with shader names, and it runs
     * only when the bits decoded into cl_h or cl_s above the masked low byte are nonzero. For
     * example, with full (0.8,0.6,0.4), sky (0.2,0.2,0.2) and tint (1,0,0), the block part is
     * (0.6,0.4,0.2) and the level is 0.6. That gives a lit colour of (0.8,0.2,0.2), so the target
     * is scaled by (1, 1/3, 0.5). The floor on cl_full prevents division by zero.
     */
    private static String tintBlock(String target, String sky, String sampler) {
        String shares = AnimatedTintGlsl.indent(
                AnimatedTintGlsl.shares("cl_h", "cl_s", "cl_st", "cl_fs", "cl_f1", "cl_f2"), "        ");
        String blend = AnimatedTintGlsl.indent(
                AnimatedTintGlsl.blend(sampler, "cl_st", "cl_fs", "cl_f1", "cl_f2", "cl_tint"), "        ");
        return ("\n{\n"
                + "    int cl_h = (((UV2.x >> 8) & 15) << 8) | (((UV2.y >> 8) & 15) << 4)\n"
                + "            | ((UV2.x >> 12) & 7) | (((UV2.y >> 12) & 1) << 3);\n"
                + "    int cl_s = (UV2.y >> 13) & 3;\n"
                + "    if (cl_h > 0 || cl_s > 0) {\n"
                + "        vec3 cl_st;\n"
                + "        float cl_fs;\n"
                + "        float cl_f1;\n"
                + "        float cl_f2;\n"
                + "        %s\n"
                + "        vec3 cl_tint;\n"
                + "        %s\n"
                + "        vec3 cl_sky = (%s).rgb;\n"
                + "        vec3 cl_block = max(cl_full.rgb - cl_sky, vec3(0.0));\n"
                + "        float cl_level = max(cl_block.r, max(cl_block.g, cl_block.b));\n"
                + "        vec3 cl_lit = cl_sky + cl_level * cl_tint;\n"
                + "        %s.rgb *= cl_lit / max(cl_full.rgb, vec3(0.0039));\n"
                + "    }\n"
                + "}").formatted(shares, blend, sky, target);
    }

    /**
     * Reads the whole identifier starting at index, so a match inside a longer name such as
     * Sampler2D yields that longer name.
     */
    private static String name(String source, int index) {
        int end = index;
        while (end < source.length() && isNameChar(source.charAt(end))) {
            end++;
        }
        return source.substring(index, end);
    }

    /**
     * Takes the last whitespace-separated token before the '=', for example "fragColor" from "vec4
     * fragColor". For "color *=" the token is "*", and for "c.rgb" it contains a dot, so both give
     * null and no rewrite happens.
     */
    private static String target(String prefix) {
        String trimmed = prefix.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        int space = Math.max(trimmed.lastIndexOf(' '), trimmed.lastIndexOf('\t'));
        String name = space < 0 ? trimmed : trimmed.substring(space + 1);
        return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? name : null;
    }

    /**
     * Walks backwards while balancing parentheses, and the first unmatched '(' marks the enclosing
     * call. It returns the start of the identifier before that parenthesis, allowing whitespace in
     * between, or -1 when the parenthesis has no name or a ; { } is reached first.
     */
    private static int callStart(String source, int sampler) {
        int depth = 0;
        for (int i = sampler - 1; i >= 0; i--) {
            char c = source.charAt(i);
            if (c == ')') {
                depth++;
            } else if (c == '(') {
                if (depth == 0) {
                    int end = i;
                    while (end > 0 && Character.isWhitespace(source.charAt(end - 1))) {
                        end--;
                    }
                    int start = end;
                    while (start > 0 && isNameChar(source.charAt(start - 1))) {
                        start--;
                    }
                    return start == end ? -1 : start;
                }
                depth--;
            } else if (c == ';' || c == '{' || c == '}') {
                return -1;
            }
        }
        return -1;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * from is the index just after an opening parenthesis; returns the index of its matching ')'
     * or -1 when the text ends unbalanced.
     */
    private static int matchingParen(String source, int from) {
        int depth = 1;
        for (int i = from; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index just after the nearest preceding ; { or }, or 0 when none exists.
     */
    private static int statementStart(String source, int from) {
        for (int i = from - 1; i >= 0; i--) {
            char c = source.charAt(i);
            if (c == ';' || c == '{' || c == '}') {
                return i + 1;
            }
        }
        return 0;
    }
}
