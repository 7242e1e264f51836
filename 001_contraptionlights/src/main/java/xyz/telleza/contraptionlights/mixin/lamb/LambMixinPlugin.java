/*
 * Supplies the mod id "lambdynlights" to the shared mod-gated mixin plugin base.
 */
package xyz.telleza.contraptionlights.mixin.lamb;

import xyz.telleza.contraptionlights.mixin.ModGatedMixinPlugin;

public class LambMixinPlugin extends ModGatedMixinPlugin {
    @Override
    protected String requiredModId() {
        return "lambdynlights";
    }
}
