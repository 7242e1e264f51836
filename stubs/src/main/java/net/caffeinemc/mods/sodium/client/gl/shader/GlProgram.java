// Stand-in for Sodium's GlProgram: only the members this project's mixin calls (GL programs are not built here).
package net.caffeinemc.mods.sodium.client.gl.shader;

public class GlProgram {
    public static class Builder {
        /** Binds the named vertex input to an attribute slot; its GL call is not made here. */
        public Builder bindAttribute(String name, int index) {
            return this;
        }
    }
}
