package xyz.telleza.contraptionlights.compat;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.fixes.SableFixSettings;

/** Pushes the Sable lighting fix options into {@link SableFixSettings}. */
public final class SableFixCompat {

    private SableFixCompat() {}

    /** True when Sable, Iris or Oculus, and Veil are all installed. */
    public static boolean isAvailable() {
        // The result is not cached, so each call asks ModPresence again.
        return ModPresence.isLoaded("sable")
                && (ModPresence.isLoaded("iris") || ModPresence.isLoaded("oculus"))
                && ModPresence.isLoaded("veil");
    }

    public static void apply(boolean directionalShade, boolean skyLight, boolean ambientOcclusion) {
        // Catching Throwable also covers errors such as NoClassDefFoundError, so a missing fixes
        // class is logged instead of crashing.
        try {
            SableFixSettings.directionalShade = directionalShade;
            SableFixSettings.skyLight = skyLight;
            SableFixSettings.ambientOcclusion = ambientOcclusion;
        } catch (Throwable t) {
            ContraptionLights.LOGGER.warn("Could not apply Sable fix settings; the fixes bundle may be absent.", t);
        }
    }
}
