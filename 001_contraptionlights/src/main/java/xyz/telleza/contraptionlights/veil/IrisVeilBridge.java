package xyz.telleza.contraptionlights.veil;

import foundry.veil.Veil;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

import xyz.telleza.contraptionlights.ContraptionLights;

/**
 * Optional bridge to the {@code iris-veil-compat} add-on, used to hand it our oriented section
 * occluders so sub-level shadows work under Iris.
 *
 * <p>All API access is reflective: if the addon isn't installed nothing is touched. The
 * {@code top.leonx.irisveil.api.OrientedOccluders} signature we bind:
 *
 * <pre>
 *   static void submit(int atlasTextureId, int count, float[] worldToLocal, int[] gridInfo)
 *   static void clear()
 * </pre>
 */
public final class IrisVeilBridge {

    private static Boolean present;
    private static boolean resolved;
    private static Method submitMethod;
    private static Method clearMethod;
    private static boolean warnedSubmit;

    private IrisVeilBridge() {}

    /** True if {@code iris-veil-compat} is loaded. Cached. */
    public static boolean isPresent() {
        // A boxed Boolean, so null means the mod list hasn't been checked yet.
        if (present == null) present = ModList.get().isLoaded("irisveil");
        return present;
    }

    /**
     * True when oriented (Iris) occluders can actually be submitted: the addon is installed AND Iris
     * is the active pipeline ({@code Veil.IRIS}).
     */
    public static boolean active() {
        try {
            // Any error while reading either flag counts as inactive instead of propagating.
            return Veil.IRIS && isPresent();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Hand the oriented-section occluder set to {@code iris-veil-compat}. No-op if the addon isn't
     * present / resolvable. Only the first failure is logged.
     */
    public static void submitOccluders(int atlasTextureId, int count, float[] worldToLocal, int[] gridInfo) {
        resolve();
        if (submitMethod == null) return;
        try {
            // The receiver is null because submit is static.
            submitMethod.invoke(null, atlasTextureId, count, worldToLocal, gridInfo);
        } catch (Throwable t) {
            // Later failures are dropped without logging.
            if (!warnedSubmit) {
                warnedSubmit = true;
                ContraptionLights.LOGGER.warn("[CL] failed to submit oriented occluders to iris-veil-compat", t);
            }
        }
    }

    /** Clear the addon's occluder registry. */
    public static void clearOccluders() {
        resolve();
        if (clearMethod == null) return;
        try {
            clearMethod.invoke(null);
        } catch (Throwable ignored) {
        }
    }

    private static void resolve() {
        if (resolved) return;
        // Set before the lookup so a failed lookup is never retried and its warning logs only
        // once. If only clear is missing, submit stays bound and clearOccluders does nothing.
        resolved = true;
        if (!isPresent()) return;
        try {
            Class<?> api = Class.forName("top.leonx.irisveil.api.OrientedOccluders");
            // Parameter types must match the bound signature exactly; any mismatch throws and
            // lands in the warning below.
            submitMethod = api.getMethod("submit", int.class, int.class, float[].class, int[].class);
            clearMethod = api.getMethod("clear");
        } catch (Throwable t) {
            ContraptionLights.LOGGER.warn(
                    "[CL] iris-veil-compat is present but its OrientedOccluders API was not found; "
                            + "sub-level shadows under Iris are unavailable (is it an older version?)",
                    t);
        }
    }
}
