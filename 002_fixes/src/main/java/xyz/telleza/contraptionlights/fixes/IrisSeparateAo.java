package xyz.telleza.contraptionlights.fixes;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Reads Iris's "Separate Ambient Occlusion" setting.
 *
 * <p>It is read by reflection so the jar still loads when Iris is not present.
 */
public final class IrisSeparateAo {

    private static final String SETTINGS_CLASS =
            "net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings";
    private static final String SETTINGS_INSTANCE = "INSTANCE";
    private static final String SHOULD_USE_SEPARATE_AO = "shouldUseSeparateAo";

    /** Bound to the settings object's {@code shouldUseSeparateAo()}; {@code null} if unavailable. */
    private static final MethodHandle HANDLE = resolve();

    private IrisSeparateAo() {}

    /**
     * Whether Iris's separate ambient occlusion is on.
     *
     * <p>{@code false} if Iris is not loaded, or if the internals could not be found.
     */
    public static boolean enabled() {
        // Resolved once, when the class loads, so a missing Iris costs one warning rather than one
        // per call.
        if (HANDLE == null) {
            return false;
        }
        try {
            // invokeExact needs the call type to match the bound handle exactly, which is
            // ()boolean; without the (boolean) cast it throws, and the catch turns that into
            // false.
            return (boolean) HANDLE.invokeExact();
        } catch (Throwable problem) {
            return false;
        }
    }

    private static MethodHandle resolve() {
        try {
            Class<?> settings = Class.forName(SETTINGS_CLASS);
            Object instance = settings.getField(SETTINGS_INSTANCE).get(null);
            // resolve runs only once, so a null instance here turns the check off for the rest of
            // the run.
            if (instance == null) {
                return null;
            }
            MethodHandle handle = MethodHandles.publicLookup()
                    .findVirtual(settings, SHOULD_USE_SEPARATE_AO, MethodType.methodType(boolean.class));
            // Binding the receiver leaves a handle of type ()boolean, which is what enabled()
            // invokes.
            return handle.bindTo(instance);
        } catch (Throwable problem) {
            ContraptionLightsFixes.LOGGER.warn(
                    "Could not read Iris's separate ambient occlusion setting; sub-level ambient "
                            + "occlusion is left as is.", problem);
            return null;
        }
    }
}
