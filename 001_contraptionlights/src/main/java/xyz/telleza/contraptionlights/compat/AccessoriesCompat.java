/*
 * Reports whether the accessories mod is installed, asking ModPresence once and reusing that
 * answer on later calls.
 */
package xyz.telleza.contraptionlights.compat;

/** Same shape as {@link CuriosCompat}, for the "accessories" mod. */
public final class AccessoriesCompat {

    private static final String MOD_ID = "accessories";

    /**
     * Null until the first isLoaded call fills it.
     */
    private static Boolean loaded;

    private AccessoriesCompat() {}

    public static boolean isLoaded() {
        Boolean cached = loaded;
        if (cached == null) {
            cached = ModPresence.isLoaded(MOD_ID);
            loaded = cached;
        }
        return cached;
    }
}
