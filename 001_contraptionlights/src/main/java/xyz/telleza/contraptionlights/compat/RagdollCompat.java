/*
 * Reports whether Sable Player Ragdoll is installed, caching the ModPresence result after the
 * first check.
 */
package xyz.telleza.contraptionlights.compat;

/** Whether Sable Player Ragdoll is installed. */
public final class RagdollCompat {

    /**
     * Public, so code elsewhere can reuse this id.
     */
    public static final String MOD_ID = "sable_player_ragdoll";

    private static Boolean loaded;

    private RagdollCompat() {}

    public static boolean isLoaded() {
        Boolean cached = loaded;
        if (cached == null) {
            cached = ModPresence.isLoaded(MOD_ID);
            loaded = cached;
        }
        return cached;
    }
}
