/*
 * Reports whether the lambdynlights mod is installed, querying ModPresence only on the first
 * isLoaded call.
 */
package xyz.telleza.contraptionlights.compat;

/** Whether LambDynamicLights is installed. */
public final class LambCompat {

    private static final String MOD_ID = "lambdynlights";

    private static Boolean loaded;

    private LambCompat() {}

    public static boolean isLoaded() {
        Boolean cached = loaded;
        // False is cached as well as true, so a missing mod is looked up once.
        if (cached == null) {
            cached = ModPresence.isLoaded(MOD_ID);
            loaded = cached;
        }
        return cached;
    }
}
