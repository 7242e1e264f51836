/*
 * Reports whether Sodium or Embeddium is installed; either one counts, and the combined answer is
 * cached.
 */
package xyz.telleza.contraptionlights.compat;

/** Whether Sodium or Embeddium is installed. */
public final class SodiumCompat {

    private static Boolean loaded;

    private SodiumCompat() {}

    public static boolean isLoaded() {
        Boolean cached = loaded;
        if (cached == null) {
            // Embeddium is only checked when sodium is absent.
            cached = ModPresence.isLoaded("sodium") || ModPresence.isLoaded("embeddium");
            loaded = cached;
        }
        return cached;
    }
}
