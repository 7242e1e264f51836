/*
 * Accepts the flywheel mod only at version 1.0.6 or later; any earlier version is rejected.
 */
package xyz.telleza.contraptionlights.mixin.flywheel;

import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

import xyz.telleza.contraptionlights.mixin.ModGatedMixinPlugin;

public class FlywheelMixinPlugin extends ModGatedMixinPlugin {
    @Override
    protected String requiredModId() {
        return "flywheel";
    }

    @Override
    protected boolean isModAcceptable(final IModInfo mod) {
        try {
            // Any failure while reading or comparing the version counts as unacceptable, so the
            // mixins are not applied.
            return mod.getVersion().compareTo(new DefaultArtifactVersion("1.0.6")) >= 0;
        } catch (final Throwable t) {
            return false;
        }
    }
}
