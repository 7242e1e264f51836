package xyz.telleza.contraptionlights.mixin;

import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Gates the Flywheel light mixins on a MINIMUM version, not just presence;
 * older versions are skipped, as is any version that cannot be compared.
 */
public class FlywheelMixinPlugin extends ModGatedMixinPlugin {

    @Override
    protected String requiredModId() {
        return "flywheel";
    }

    @Override
    protected boolean isModAcceptable(IModInfo mod) {
        try {
            // The literal must be kept equal to FlywheelCompat.MIN_LIGHT_API_VERSION, or the
            // mixins and the runtime feature gate will disagree.
            return mod.getVersion().compareTo(new DefaultArtifactVersion("1.0.6")) >= 0;
        } catch (Throwable t) {
            return false;
        }
    }
}
