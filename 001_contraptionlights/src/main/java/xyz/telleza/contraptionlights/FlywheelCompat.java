package xyz.telleza.contraptionlights;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Detects Flywheel and whether its version supports the world-light feature.
 */
public final class FlywheelCompat {

    /** Minimum Flywheel version for the world-light feature. */
    public static final String MIN_LIGHT_API_VERSION = "1.0.6";

    /**
     * Null means not yet computed. After the first call the answer is fixed for the session.
     */
    private static Boolean loaded;
    private static Boolean worldLightSupport;

    private FlywheelCompat() {
    }

    /**
     * Whether Flywheel is installed at all (independent of any version gate).
     * {@link #hasWorldLightSupport} adds the version gate and the one-time
     * warning on top.
     */
    public static boolean isLoaded() {
        Boolean value = loaded;
        if (value == null) {
            value = ModList.get().isLoaded("flywheel");
            loaded = value;
        }
        return value;
    }

    /**
     * Whether the loaded Flywheel is new enough for the world-light feature.
     * Below the minimum version the feature turns off and the user sees one
     * warning. The result is cached.
     */
    public static boolean hasWorldLightSupport() {
        // The warning inside the computation fires once because the result is cached. Clearing the
        // cache would repeat it.
        Boolean value = worldLightSupport;
        if (value == null) {
            value = computeWorldLightSupport();
            worldLightSupport = value;
        }
        return value;
    }

    private static boolean computeWorldLightSupport() {
        if (!isLoaded()) {
            return false;
        }

        // Guards the case where the mod counts as loaded but its container cannot be found. The
        // feature stays off rather than failing.
        ModContainer mod = ModList.get().getModContainerById("flywheel").orElse(null);
        if (mod == null) {
            return false;
        }

        // Maven ordering compares segments as numbers, so 1.0.10 counts as at least 1.0.6 even
        // though the plain strings sort the other way.
        boolean ok = mod.getModInfo().getVersion().compareTo(new DefaultArtifactVersion(MIN_LIGHT_API_VERSION)) >= 0;
        if (!ok) {
            StatusNotices.warn("World light on Flywheel-rendered content needs Flywheel " + MIN_LIGHT_API_VERSION
                    + "+, but " + mod.getModInfo().getVersion() + " is installed. That feature is off; the rest of the mod is unaffected.");
            ContraptionLights.LOGGER.warn(
                    "World light on Flywheel-rendered content needs Flywheel {}+ but {} is installed; the feature is disabled. Update Flywheel (a newer Vanillin, Create, or a standalone Flywheel {}+ jar) to use it.",
                    MIN_LIGHT_API_VERSION, mod.getModInfo().getVersion(), MIN_LIGHT_API_VERSION);
        }

        return ok;
    }
}
