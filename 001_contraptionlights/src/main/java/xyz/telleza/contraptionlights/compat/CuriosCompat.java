package xyz.telleza.contraptionlights.compat;

/** Whether Curios is installed; the result is cached after the first check. */
public final class CuriosCompat {

    private static final String MOD_ID = "curios";

    private static Boolean loaded;

    private CuriosCompat() {}

    public static boolean isLoaded() {
        // After the first call, the cached answer is returned without asking ModPresence again.
        Boolean cached = loaded;
        if (cached == null) {
            cached = ModPresence.isLoaded(MOD_ID);
            loaded = cached;
        }
        return cached;
    }
}
