// Stand-in for Veil's VanillaShaderProcessor: only the members this project's mixin targets.
package foundry.veil.impl.client.render.shader.processor;

public final class VanillaShaderProcessor {
    private VanillaShaderProcessor() {
    }

    public static String modify(String source) {
        return source;
    }
}
