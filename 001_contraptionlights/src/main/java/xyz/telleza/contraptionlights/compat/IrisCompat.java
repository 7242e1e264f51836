package xyz.telleza.contraptionlights.compat;

import java.lang.reflect.Method;

/**
 * Whether Iris or Oculus is installed, and whether a shader pack is active.
 * The Iris API is resolved reflectively and only when Iris or Oculus is present.
 */
public final class IrisCompat {

    private static Boolean loaded;
    /**
     * bind sets this before the lookup, so a failed lookup is never retried.
     */
    private static boolean bound;
    private static Method getInstance;
    private static Method shaderPackInUse;

    private IrisCompat() {}

    public static boolean isLoaded() {
        Boolean cached = loaded;
        if (cached == null) {
            cached = ModPresence.isLoaded("iris") || ModPresence.isLoaded("oculus");
            loaded = cached;
        }
        return cached;
    }

    /**
     * True when a shader pack is loaded: the {@code IrisApi.getInstance().isShaderPackInUse()}
     * call, resolved once via reflection.
     */
    public static boolean isShaderPackInUse() {
        if (!isLoaded()) return false;
        bind();
        // binding sets both methods or clears both, so checking one of them is enough.
        if (shaderPackInUse == null) return false;
        try {
            Object api = getInstance.invoke(null);
            return api != null && (Boolean) shaderPackInUse.invoke(api);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * This is synchronized so that concurrent callers look the methods up only once.
     */
    private static synchronized void bind() {
        if (bound) return;
        bound = true;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            getInstance = api.getMethod("getInstance");
            shaderPackInUse = api.getMethod("isShaderPackInUse");
        } catch (Throwable t) {
            getInstance = null;
            shaderPackInUse = null;
        }
    }
}
