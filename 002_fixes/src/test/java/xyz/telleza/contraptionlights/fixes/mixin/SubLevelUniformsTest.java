/*
 * Tests two mixin handlers outside the game by building bare subclasses of the mixins, setting
 * their private fields by reflection and invoking the injected handler methods directly. register
 * fills a shader's uniform list, name and vertex program, runs clfixes$registerUniforms, and reads
 * back the name and values of each uniform the handler added. The second test names a Master
 * uniform and runs clfixes$refreshMaster, then checks which value reached set. Both tests change
 * the static SableFixSettings flags, so reset puts them back after each test.
 */
package xyz.telleza.contraptionlights.fixes.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.shaders.Shader;
import com.mojang.blaze3d.shaders.Uniform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.fixes.SableFixSettings;

class SubLevelUniformsTest {

    /** The shader instance the mixin is merged into; the mixin casts itself to Shader. */
    static final class Instance extends ShaderInstanceUniformMixin implements Shader {
    }

    /** The uniform the mixin is merged into, supplying the shadowed set(float). */
    static final class Master extends UniformMasterMixin {
        /**
         * Stays null until the handler calls set, so a null after the call means the handler left
         * this uniform alone.
         */
        Float set;

        @Override
        public void set(float value) {
            set = value;
        }
    }

    /**
     * The settings flags are static and shared by every test, so without restoring both to true
     * here one test's changes would carry into the next.
     */
    @AfterEach
    void reset() {
        SableFixSettings.directionalShade = true;
        SableFixSettings.skyLight = true;
    }

    /**
     * Reads a private field declared on owner, writing value first unless it is null; passing null
     * therefore only reads, which is how names and values are fetched, and a null can never be
     * written this way.
     */
    static Object field(Class<?> owner, Object target, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) {
            f.set(target, value);
        }
        return f.get(target);
    }

    static void call(Object target, Class<?> owner, String handler) throws Exception {
        Method m = owner.getDeclaredMethod(handler, org.spongepowered.asm.mixin.injection.callback.CallbackInfo.class);
        m.setAccessible(true);
        // The cast passes null as a single argument; a bare null would be taken as the whole
        // varargs array, and invoke would reject the argument count. Any handler that used its
        // callback argument would fail on this null.
        m.invoke(target, (Object) null);
    }

    /** Registers the uniforms as ShaderInstance's constructor would before updateLocations; name to values. */
    static Map<String, float[]> register(String name, String vertexProgram) throws Exception {
        Instance shader = new Instance();
        List<Uniform> uniforms = new ArrayList<>();
        // Keeping a reference to the list lets the uniforms the handler appends be read back after
        // the call.
        field(ShaderInstanceUniformMixin.class, shader, "uniforms", uniforms);
        field(ShaderInstanceUniformMixin.class, shader, "name", name);
        // A null program is skipped by field, so the vertexProgram field keeps its default; the
        // last case of the first test relies on this.
        field(ShaderInstanceUniformMixin.class, shader, "vertexProgram",
                vertexProgram == null ? null : new Program(Program.Type.VERTEX, 0, vertexProgram));
        call(shader, ShaderInstanceUniformMixin.class, "clfixes$registerUniforms");
        // Insertion order follows registration order, which the key-list assertions compare
        // exactly.
        Map<String, float[]> out = new LinkedHashMap<>();
        for (Uniform u : uniforms) {
            // In the stub Uniform, values has as many entries as the count the handler passed when
            // creating the uniform.
            out.put((String) field(Uniform.class, u, "name", null), (float[]) field(Uniform.class, u, "values", null));
        }
        return out;
    }

    @Test
    void registersUniformsSeededFromSettings() throws Exception {
        // With directionalShade off and skyLight still true from reset, the shade master should be
        // seeded 0 and the sky master 1.
        SableFixSettings.directionalShade = false;
        Map<String, float[]> vanilla = register("rendertype_solid", "rendertype_solid");
        assertEquals(List.of("SableEnableNormalLighting", "NormalMat", "SableSkyLightScale", "clfixes_ShadeMaster",
                "clfixes_SkyMaster"), List.copyOf(vanilla.keySet()));
        assertEquals(9, vanilla.get("NormalMat").length);
        assertEquals(1F, vanilla.get("SableSkyLightScale")[0]);
        assertEquals(0F, vanilla.get("clfixes_ShadeMaster")[0]);
        assertEquals(1F, vanilla.get("clfixes_SkyMaster")[0]);

        SableFixSettings.directionalShade = true;
        SableFixSettings.skyLight = false;
        // Matched through the vertex program when the instance has a name of its own.
        Map<String, float[]> iris = register("sable_pack_terrain", "minecraft:terrain_solid");
        // This set has no NormalMat and a different order from the vanilla set.
        assertEquals(List.of("iris_SableSkyLightScale", "iris_SableEnableNormalLighting", "clfixes_ShadeMaster",
                "clfixes_SkyMaster"), List.copyOf(iris.keySet()));
        // The scale stays 1 even with skyLight off; only clfixes_SkyMaster carries that flag,
        // seeded 0 here.
        assertEquals(1F, iris.get("iris_SableSkyLightScale")[0]);
        assertEquals(1F, iris.get("clfixes_ShadeMaster")[0]);
        assertEquals(0F, iris.get("clfixes_SkyMaster")[0]);

        // A shader that matches neither by name nor by vertex program gets no uniforms, with or
        // without a program.
        assertEquals(Map.of(), register("position_tex", "position_tex"));
        assertEquals(Map.of(), register("position_tex", null));
    }

    @Test
    void mastersFollowSettingsAtUpload() throws Exception {
        // Keys go through String.valueOf, so the null name is stored under the string "null".
        Map<String, Float> seen = new LinkedHashMap<>();
        SableFixSettings.directionalShade = false;
        SableFixSettings.skyLight = true;
        // Besides the two masters, the names cover another clfixes_ name, a vanilla uniform, the
        // empty string and null, none of which should be set.
        for (String name : new String[] {"clfixes_ShadeMaster", "clfixes_SkyMaster", "clfixes_Other", "ModelViewMat", "", null}) {
            Master uniform = new Master();
            field(UniformMasterMixin.class, uniform, "name", name);
            call(uniform, UniformMasterMixin.class, "clfixes$refreshMaster");
            seen.put(String.valueOf(name), uniform.set);
        }
        assertEquals(0F, seen.get("clfixes_ShadeMaster"));
        assertEquals(1F, seen.get("clfixes_SkyMaster"));
        for (String other : new String[] {"clfixes_Other", "ModelViewMat", "", "null"}) {
            assertNull(seen.get(other), other);
        }

        // Flipping both flags and running fresh uniforms checks that the masters read the settings
        // at each call rather than keeping a seeded value.
        SableFixSettings.directionalShade = true;
        SableFixSettings.skyLight = false;
        Master shade = new Master();
        field(UniformMasterMixin.class, shade, "name", "clfixes_ShadeMaster");
        call(shade, UniformMasterMixin.class, "clfixes$refreshMaster");
        assertEquals(1F, shade.set);
        Master sky = new Master();
        field(UniformMasterMixin.class, sky, "name", "clfixes_SkyMaster");
        call(sky, UniformMasterMixin.class, "clfixes$refreshMaster");
        assertEquals(0F, sky.set);
    }
}
