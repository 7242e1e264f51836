/*
 * Supplies the mod id "sable" to the shared mod-gated mixin plugin base.
 */
package xyz.telleza.contraptionlights.mixin.sable;

import xyz.telleza.contraptionlights.mixin.ModGatedMixinPlugin;

public class SableMixinPlugin extends ModGatedMixinPlugin {
    @Override
    protected String requiredModId() {
        return "sable";
    }
}
