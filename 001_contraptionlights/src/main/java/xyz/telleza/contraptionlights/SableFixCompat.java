package xyz.telleza.contraptionlights;

import net.neoforged.fml.ModList;

import xyz.telleza.contraptionlights.fixes.SableFixSettings;

/**
 * Optional integration with the Sable fixes bundle.
 */
public final class SableFixCompat {

    private SableFixCompat() {
    }

    /** Whether the Sable + Iris/Oculus + Veil stack this fix targets is present. */
    public static boolean isAvailable() {
        ModList list = ModList.get();
        // Returns false while the mod list is not available. All three parts of the stack must be
        // present.
        return list != null && list.isLoaded("sable")
                && (list.isLoaded("iris") || list.isLoaded("oculus"))
                && list.isLoaded("veil");
    }

    /**
     * Applies the fix toggles. A Throwable is caught in case the fixes bundle is absent.
     */
    public static void apply(boolean directionalShade, boolean skyLight) {
        // Touching SableFixSettings loads that class. When it is missing the failure is an Error,
        // not an Exception, hence the Throwable catch.
        try {
            SableFixSettings.directionalShade = directionalShade;
            SableFixSettings.skyLight = skyLight;
        } catch (Throwable t) {
            ContraptionLights.LOGGER.warn(
                    "Could not apply Sable fix settings; the fixes bundle may be absent.", t);
        }
    }
}
