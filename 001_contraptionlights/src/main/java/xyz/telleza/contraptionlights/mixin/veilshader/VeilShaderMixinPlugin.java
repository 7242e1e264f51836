package xyz.telleza.contraptionlights.mixin.veilshader;

import xyz.telleza.contraptionlights.mixin.ModGatedMixinPlugin;

/**
 * Applies the Veil shader-patch mixin only when Veil is present.
 */
public class VeilShaderMixinPlugin extends ModGatedMixinPlugin {
    @Override
    protected String requiredModId() {
        // Must match Veil's mod id exactly, or the gated mixin never applies.
        return "veil";
    }
}
