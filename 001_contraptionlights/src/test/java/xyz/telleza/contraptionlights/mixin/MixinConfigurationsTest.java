/*
 * Checks, for this module's resources and for those of the sibling fixes module, that the mixin
 * configuration files on disk are exactly the ones the mods.toml lists, that any named plugin
 * class implements IMixinConfigPlugin, and that every name under mixins, client and server
 * resolves to a class file bearing @Mixin. carriesMixin reads the annotations straight from the
 * class bytes with ASM, skipping method code. A final count keeps the loops from passing with
 * nothing checked.
 */
package xyz.telleza.contraptionlights.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

class MixinConfigurationsTest {

    /**
     * MULTILINE lets ^ anchor at each line of the TOML, and group 1 is the quoted file name, so a
     * line config = "a.mixins.json" yields a.mixins.json.
     */
    private static final Pattern CONFIG = Pattern.compile("^config\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    @Test
    void everyConfigurationIsListedAndNamesOnlyMixins() throws Exception {
        int mixins = 0;
        // Both paths are relative to the working directory, so the test must run from this
        // module's root with the fixes module beside it.
        for (Path resources : new Path[] {Path.of("src/main/resources"), Path.of("../002_fixes/src/main/resources")}) {
            Set<String> files = new TreeSet<>();
            try (Stream<Path> list = Files.list(resources)) {
                // Files.list does not descend, so only configuration files at the top of the
                // resources folder count.
                list.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".mixins.json")).forEach(files::add);
            }
            Set<String> listed = new TreeSet<>();
            Matcher m = CONFIG.matcher(Files.readString(resources.resolve("META-INF/neoforge.mods.toml")));
            while (m.find()) listed.add(m.group(1));
            // Without this an empty folder and a TOML listing nothing would compare equal and
            // pass.
            assertFalse(files.isEmpty());
            // Both are TreeSets, so the TOML's order does not matter, but a config listed twice
            // collapses to one entry.
            assertEquals(files, listed, "mods.toml of " + resources);

            for (String file : files) {
                JsonObject config = JsonParser.parseString(Files.readString(resources.resolve(file))).getAsJsonObject();
                String pkg = config.get("package").getAsString();
                if (config.has("plugin")) {
                    // Loaded without initialization, since only its type is checked.
                    Class<?> plugin = Class.forName(config.get("plugin").getAsString(), false, getClass().getClassLoader());
                    assertTrue(IMixinConfigPlugin.class.isAssignableFrom(plugin), file + ": " + plugin);
                }
                for (String side : new String[] {"mixins", "client", "server"}) {
                    if (!config.has(side)) continue;
                    for (JsonElement name : config.getAsJsonArray(side)) {
                        String mixin = pkg + "." + name.getAsString();
                        assertTrue(carriesMixin(mixin), file + " names " + mixin + ", which is no @Mixin class");
                        mixins++;
                    }
                }
            }
        }
        // Names from both modules are counted, so a wrong resources path or a dropped side section
        // that shrinks the check to 40 or fewer fails here.
        assertTrue(mixins > 40, "mixins checked: " + mixins);
    }

    /** @Mixin is kept in the class file only, so it is read from there. */
    private boolean carriesMixin(String className) throws IOException {
        // A one-element array lets the anonymous visitor set the result.
        boolean[] found = {false};
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
            // A name with no class file fails here rather than reading as a class without @Mixin.
            assertNotNull(in, className + " does not exist");
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    // Matched whether or not the annotation is runtime-visible; returning null
                    // skips reading its values.
                    found[0] |= descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;");
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        }
        return found[0];
    }
}
