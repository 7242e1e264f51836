/*
 * Supplies "fabric_renderer_indigo" as the required mod id to the inherited ModGatedMixinPlugin
 * logic.
 */
package xyz.telleza.contraptionlights.mixin.indigo;

import xyz.telleza.contraptionlights.mixin.ModGatedMixinPlugin;

public class IndigoMixinPlugin extends ModGatedMixinPlugin {
    @Override protected String requiredModId() {
        return "fabric_renderer_indigo";
    }
}
