/*
 * Names "offgrid" as the mod id the inherited ModGatedMixinPlugin checks.
 */
package xyz.telleza.contraptionlights.mixin.offgrid;

import xyz.telleza.contraptionlights.mixin.ModGatedMixinPlugin;

public class OffgridMixinPlugin extends ModGatedMixinPlugin {
    @Override protected String requiredModId() {
        return "offgrid";
    }
}
