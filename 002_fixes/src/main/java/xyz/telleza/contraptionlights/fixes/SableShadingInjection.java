package xyz.telleza.contraptionlights.fixes;

import java.util.Set;

/**
 * Per-face block-brightness shading and sky-light scaling for Sable sub-level surfaces.
 *
 * <p>Rewrites the source of the vanilla terrain shaders and of shader-pack terrain shaders so they
 * read the uniforms registered by the mixins. Each rewrite is skipped when the source lacks the
 * anchors it relies on or has already been rewritten.
 */
public final class SableShadingInjection {

    /**
     * Only this prefix is stripped; names in any other namespace keep their prefix and never match
     * the sets below.
     */
    private static final String VANILLA_NAMESPACE = "minecraft:";

    /** The vanilla terrain programs Sable sub-levels render with. */
    public static final Set<String> CHUNK_SHADER_NAMES = Set.of(
            "rendertype_solid",
            "rendertype_cutout",
            "rendertype_cutout_mipped",
            "rendertype_translucent",
            "rendertype_tripwire"
    );

    /** Iris shader-pack terrain programs Sable sub-levels render with. */
    public static final Set<String> IRIS_TERRAIN_SHADER_NAMES = Set.of(
            "terrain_solid",
            "terrain_cutout",
            "terrain_translucent"
    );

    /**
     * These names are also used by ShaderInstanceUniformMixin and UniformMasterMixin; both sides
     * must change together or the shader's uniform is never fed.
     */
    public static final String UNIFORM_ENABLE = "SableEnableNormalLighting";
    public static final String UNIFORM_NORMAL_MAT = "NormalMat";
    public static final String UNIFORM_SKY_LIGHT_SCALE = "SableSkyLightScale";
    public static final String UNIFORM_IRIS_SKY_LIGHT_SCALE = "iris_SableSkyLightScale";
    public static final String UNIFORM_IRIS_ENABLE = "iris_SableEnableNormalLighting";
    /** Master toggle for the directional shading, 1.0 when on and 0.0 when off. */
    public static final String UNIFORM_SHADE_MASTER = "clfixes_ShadeMaster";
    /** Master toggle for the sky-light scaling, 1.0 when on and 0.0 when off. */
    public static final String UNIFORM_SKY_MASTER = "clfixes_SkyMaster";

    /**
     * Doubles as the already-injected check in injectVanilla, so it must not occur in unrewritten
     * sources.
     */
    private static final String MARKER = "clfixes_block_brightness";
    /**
     * Vanilla face shades for axis normals: up 1.0, down 0.5, north/south 0.8, east/west 0.6.
     * Tilted normals blend them; (0.707, 0.707, 0) gives 0.354 + 0.3 = 0.654.
     */
    private static final String BLOCK_BRIGHTNESS_FUNC =
            "float " + MARKER + "(vec3 n) {\n" +
            "    float d = pow(clamp(-n.y, 0.0, 1.0), 3.0) * 0.5;\n" +
            "    float u = pow(clamp(n.y, 0.0, 1.0), 3.0);\n" +
            "    float no = pow(clamp(-n.z, 0.0, 1.0), 2.0) * 0.8;\n" +
            "    float so = pow(clamp(n.z, 0.0, 1.0), 2.0) * 0.8;\n" +
            "    float we = pow(clamp(-n.x, 0.0, 1.0), 2.0) * 0.6;\n" +
            "    float e = pow(clamp(n.x, 0.0, 1.0), 2.0) * 0.6;\n" +
            "    return d + u + no + so + we + e;\n" +
            "}\n";

    /**
     * Matched as exact text, spacing included; a shader written any other way is left unrewritten.
     */
    private static final String ANCHOR_VERTEX_COLOR = "vertexColor = Color * minecraft_sample_lightmap(Sampler2, UV2);";

    // Scales the sky-light coordinate; the master toggle blends between no scaling and the scale.
    private static final String SCALED_VERTEX_COLOR =
            "vertexColor = Color * minecraft_sample_lightmap(Sampler2, ivec2(UV2 * "
            + "vec2(1.0, mix(1.0, " + UNIFORM_SKY_LIGHT_SCALE + ", " + UNIFORM_SKY_MASTER + "))));";

    /**
     * String.replace inserts before every occurrence, so the declarations and function land at
     * global scope ahead of main.
     */
    private static final String ANCHOR_MAIN = "void main() {";
    private static final String VANILLA_MODEL_VIEW_MAT = "ModelViewMat";
    private static final String VANILLA_NORMAL_IN = "in vec3 Normal;";
    private static final String VANILLA_NORMAL_MAT_DECL = "uniform mat3 " + UNIFORM_NORMAL_MAT + ";\n";
    private static final String VANILLA_SHADE_DECL =
            "uniform float " + UNIFORM_ENABLE + ";\n"
            + "uniform float " + UNIFORM_SHADE_MASTER + ";\n"
            + BLOCK_BRIGHTNESS_FUNC;
    private static final String VANILLA_SKY_DECL =
            "uniform float " + UNIFORM_SKY_LIGHT_SCALE + ";\n"
            + "uniform float " + UNIFORM_SKY_MASTER + ";\n";
    private static final String IRIS_UV2_DECL = "in ivec2 iris_UV2;";
    /**
     * The define follows the input declaration, so later uses pick up the scaled value. A macro is
     * not expanded inside its own body, so the iris_UV2 inside still names the input.
     */
    private static final String IRIS_UV2_INJECT = IRIS_UV2_DECL
            + "\n" + "uniform float " + UNIFORM_IRIS_SKY_LIGHT_SCALE + ";"
            + "\n" + "uniform float " + UNIFORM_SKY_MASTER + ";"
            + "\n" + "#define iris_UV2 ivec2(vec2(iris_UV2) * vec2(1.0, "
            + "mix(1.0, " + UNIFORM_IRIS_SKY_LIGHT_SCALE + ", " + UNIFORM_SKY_MASTER + ")))";
    private static final String IRIS_COLOR_DECL = "in vec4 iris_Color;";
    /**
     * Same self-reference rule as iris_UV2: the inner iris_Color is the raw input. clfixes_shade
     * is inserted before main, where the macro is used.
     */
    private static final String IRIS_COLOR_INJECT =
            IRIS_COLOR_DECL + "\n#define iris_Color clfixes_shade(iris_Color)";
    /**
     * Takes the normal into view space, then back to world space with the mat3 of the inverse,
     * which drops translation. When enable times master is 0, mix returns the colour unchanged.
     */
    private static final String IRIS_SHADE_FUNC =
            "vec4 clfixes_shade(vec4 c) {\n"
            + "    vec3 n = mat3(gbufferModelViewInverse) * (iris_NormalMat * iris_Normal);\n"
            + "    return vec4(c.rgb * mix(vec3(1.0), vec3(" + MARKER + "(n)), "
            + UNIFORM_IRIS_ENABLE + " * " + UNIFORM_SHADE_MASTER + "), c.a);\n"
            + "}\n";
    private static final String IRIS_GBUFFER_MVI = "gbufferModelViewInverse";
    private static final String IRIS_NORMAL_MAT = "iris_NormalMat";
    private SableShadingInjection() {}

    /** Returns the shader source with shading injected if {@code name} names a target shader. */
    public static String inject(String name, String source) {
        // Null passes through unchanged, so the caller never needs its own null check.
        if (name == null || source == null) {
            return source;
        }
        String key = simpleName(name);
        if (CHUNK_SHADER_NAMES.contains(key)) {
            return injectVanilla(source);
        }
        if (IRIS_TERRAIN_SHADER_NAMES.contains(key)) {
            return injectPack(source);
        }
        return source;
    }

    public static String simpleName(String name) {
        return name.startsWith(VANILLA_NAMESPACE) ? name.substring(VANILLA_NAMESPACE.length()) : name;
    }

    private static String injectVanilla(String source) {
        // Already injected.
        if (source.contains(MARKER) || source.contains(UNIFORM_SKY_LIGHT_SCALE)) {
            return source;
        }
        // Skip sources that lack the anchors or inputs the injection relies on.
        if (!source.contains(ANCHOR_MAIN) || !source.contains(ANCHOR_VERTEX_COLOR)
                || !source.contains(VANILLA_MODEL_VIEW_MAT) || !source.contains(VANILLA_NORMAL_IN)) {
            return source;
        }
        // Declare NormalMat only when the source does not already mention it.
        String normalDecl = source.contains(UNIFORM_NORMAL_MAT) ? "" : VANILLA_NORMAL_MAT_DECL;
        String out = source.replace(ANCHOR_MAIN,
                normalDecl + VANILLA_SHADE_DECL + VANILLA_SKY_DECL + ANCHOR_MAIN);
        // w = 0 drops translation from the normal. Sky example: UV2 (x, 240) with scale 0.5 and
        // master 1 becomes (x, 120). With master 0, mix yields 1.0 and UV2 is unchanged. The ivec2
        // conversion truncates the result.
        return out.replace(ANCHOR_VERTEX_COLOR, SCALED_VERTEX_COLOR
                + "\n    vertexColor.rgb *= mix(vec3(1.0), vec3(" + MARKER + "(inverse(" + UNIFORM_NORMAL_MAT + ") * (" + VANILLA_MODEL_VIEW_MAT + " * vec4(Normal, 0.0)).xyz)), " + UNIFORM_ENABLE + " * " + UNIFORM_SHADE_MASTER + ");");
    }

    private static String injectPack(String source) {
        String out = source;

        // Runs before the shading check with its own guard, so sky scaling is still added to a
        // source whose shading was already injected.
        if (out.contains(IRIS_UV2_DECL) && !out.contains(UNIFORM_IRIS_SKY_LIGHT_SCALE)) {
            out = out.replace(IRIS_UV2_DECL, IRIS_UV2_INJECT);
        }

        // Shading already injected.
        if (out.contains(UNIFORM_IRIS_ENABLE)) {
            return out;
        }

        // All three must be present: the macro needs the colour input, the insertion needs main,
        // and clfixes_shade reads iris_NormalMat.
        if (out.contains(IRIS_COLOR_DECL) && out.contains(ANCHOR_MAIN)
                && out.contains(IRIS_NORMAL_MAT)) {
            out = out.replace(IRIS_COLOR_DECL, IRIS_COLOR_INJECT);

            // Some packs declare gbufferModelViewInverse themselves, inserting a second declaration
            // of the same name fails compilation on them outright.
            String mviDecl = out.contains(IRIS_GBUFFER_MVI) ? "" : "uniform mat4 " + IRIS_GBUFFER_MVI + ";\n";

            out = out.replace(ANCHOR_MAIN,
                    "uniform float " + UNIFORM_IRIS_ENABLE + ";\n"
                    + "uniform float " + UNIFORM_SHADE_MASTER + ";\n"
                    + mviDecl + BLOCK_BRIGHTNESS_FUNC + IRIS_SHADE_FUNC + ANCHOR_MAIN);
        }

        return out;
    }
}
