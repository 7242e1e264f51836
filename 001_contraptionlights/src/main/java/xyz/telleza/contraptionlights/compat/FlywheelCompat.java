package xyz.telleza.contraptionlights.compat;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.StatusNotices;

/**
 * Whether Flywheel is present and new enough for world light on
 * Flywheel-rendered content. On older Flywheel the feature is disabled and a
 * status notice says what to update.
 */
public final class FlywheelCompat {

    /** The lowest Flywheel version with world light support. */
    public static final String MIN_LIGHT_API_VERSION = "1.0.6";

    /**
     * Both fields are null until first asked, and then hold the cached answers.
     */
    private static Boolean loaded;
    private static Boolean worldLightSupport;

    private FlywheelCompat() {}

    public static boolean isLoaded() {
        Boolean cached = loaded;
        if (cached == null) {
            cached = ModPresence.isLoaded("flywheel");
            loaded = cached;
        }
        return cached;
    }

    /**
     * True iff Flywheel is installed AND its version is at least
     * {@link #MIN_LIGHT_API_VERSION}. The result is cached, so the warning for
     * a too-old Flywheel is issued only once.
     */
    public static boolean hasWorldLightSupport() {
        Boolean cached = worldLightSupport;
        if (cached == null) {
            cached = computeWorldLightSupport();
            worldLightSupport = cached;
        }
        return cached;
    }

    private static boolean computeWorldLightSupport() {
        // Without Flywheel there is nothing to warn about, so this returns false quietly.
        if (!isLoaded()) return false;
        ModContainer container = ModList.get().getModContainerById("flywheel").orElse(null);
        // A missing container counts as no support rather than an error.
        if (container == null) return false;
        // Maven version ordering applies here, so 1.0.10 counts as newer than 1.0.6, and
        // 1.0.6-beta sorts below 1.0.6.
        boolean ok = container.getModInfo().getVersion()
                .compareTo(new DefaultArtifactVersion(MIN_LIGHT_API_VERSION)) >= 0;
        // This runs only while hasWorldLightSupport has no cached result, so the notice and the
        // log line appear once.
        if (!ok) {
            StatusNotices.warn("World light on Flywheel-rendered content needs Flywheel "
                    + MIN_LIGHT_API_VERSION + "+, but " + container.getModInfo().getVersion()
                    + " is installed. That feature is off; the rest of the mod is unaffected.");
            ContraptionLights.LOGGER.warn("World light on Flywheel-rendered content needs Flywheel {}+ but {} is installed; the feature is disabled. Update Flywheel (a newer Vanillin, Create, or a standalone Flywheel {}+ jar) to use it.",
                    MIN_LIGHT_API_VERSION, container.getModInfo().getVersion(), MIN_LIGHT_API_VERSION);
        }
        return ok;
    }
}
