// Stand-in for Sodium's GlProgram: only the members this project's mixin and its target call (GL programs are not built here).
package net.caffeinemc.mods.sodium.client.gl.shader;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class GlProgram {
    private final Map<String, Integer> attributes;

    private GlProgram(Map<String, Integer> attributes) {
        this.attributes = attributes;
    }

    public static Builder builder(ResourceLocation name) {
        return new Builder();
    }

    /** The attribute slot bound to the named vertex input, or -1 when none is, as GL answers. */
    public int getAttributeLocation(String name) {
        return this.attributes.getOrDefault(name, -1);
    }

    public static class Builder {
        private final Map<String, Integer> attributes = new HashMap<>();

        /** Binds the named vertex input to an attribute slot; its GL call is not made here. */
        public Builder bindAttribute(String name, int index) {
            this.attributes.put(name, index);
            return this;
        }

        /** The program with its inputs bound; compiling and linking it in GL is not done here. */
        public GlProgram link() {
            return new GlProgram(Map.copyOf(this.attributes));
        }
    }
}
