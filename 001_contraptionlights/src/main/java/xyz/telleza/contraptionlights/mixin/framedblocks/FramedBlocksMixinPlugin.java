package xyz.telleza.contraptionlights.mixin.framedblocks;

import xyz.telleza.contraptionlights.mixin.ModGatedMixinPlugin;

/**
 * Applies the Framed Blocks mixins only when Framed Blocks is installed.
 */
public class FramedBlocksMixinPlugin extends ModGatedMixinPlugin {
    @Override
    protected String requiredModId() {
        // Must equal the Framed Blocks mod id exactly, or these mixins never apply.
        return "framedblocks";
    }
}
