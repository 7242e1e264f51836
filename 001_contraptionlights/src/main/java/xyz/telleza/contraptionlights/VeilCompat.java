package xyz.telleza.contraptionlights;

import xyz.telleza.contraptionlights.compat.ModPresence;

/**
 * Detects Veil.
 */
public final class VeilCompat {

    private static final String MOD_ID = "veil";

    private static Boolean loaded;

    private VeilCompat() {
    }

    /** Whether Veil is installed. The result is cached. */
    public static boolean isLoaded() {
        // Null means detection has not run yet. After that the cached answer is returned.
        Boolean value = loaded;
        if (value == null) {
            value = ModPresence.isLoaded(MOD_ID);
            loaded = value;
        }
        return value;
    }
}
