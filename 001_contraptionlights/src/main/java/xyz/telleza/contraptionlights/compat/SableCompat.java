/*
 * Reports whether Sable is installed, asking ModPresence once and caching the answer.
 */
package xyz.telleza.contraptionlights.compat;

/** Whether Sable is installed. */
public final class SableCompat {

    private static Boolean loaded;

    private SableCompat() {}

    public static boolean isLoaded() {
        Boolean cached = loaded;
        // Null only before the first call.
        if (cached == null) {
            cached = ModPresence.isLoaded("sable");
            loaded = cached;
        }
        return cached;
    }
}
