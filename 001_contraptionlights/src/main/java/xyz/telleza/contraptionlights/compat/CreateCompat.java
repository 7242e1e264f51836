/*
 * Reports whether Create is installed, caching the ModPresence answer after the first isLoaded
 * call.
 */
package xyz.telleza.contraptionlights.compat;

/** Whether Create is installed. */
public final class CreateCompat {

    private static Boolean loaded;

    private CreateCompat() {}

    public static boolean isLoaded() {
        Boolean cached = loaded;
        // Null means not yet checked.
        if (cached == null) {
            cached = ModPresence.isLoaded("create");
            loaded = cached;
        }
        return cached;
    }
}
