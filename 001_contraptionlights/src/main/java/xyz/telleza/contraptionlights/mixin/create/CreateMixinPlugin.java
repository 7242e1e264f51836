/*
 * Supplies the mod id "create" to the shared mod-gated mixin plugin base.
 */
package xyz.telleza.contraptionlights.mixin.create;

import xyz.telleza.contraptionlights.mixin.ModGatedMixinPlugin;

public class CreateMixinPlugin extends ModGatedMixinPlugin {
    @Override
    protected String requiredModId() {
        return "create";
    }
}
