/*
 * Names "sodium" as the mod id checked by the gated mixin plugin base.
 */
package xyz.telleza.contraptionlights.mixin.sodium;

import xyz.telleza.contraptionlights.mixin.ModGatedMixinPlugin;

public class SodiumMixinPlugin extends ModGatedMixinPlugin {
    @Override
    protected String requiredModId() {
        return "sodium";
    }
}
