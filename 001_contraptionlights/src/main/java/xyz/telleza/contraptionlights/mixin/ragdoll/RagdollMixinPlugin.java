/*
 * Supplies the mod id "sable_player_ragdoll" to the shared mod-gated mixin plugin base class.
 */
package xyz.telleza.contraptionlights.mixin.ragdoll;

import xyz.telleza.contraptionlights.mixin.ModGatedMixinPlugin;

public class RagdollMixinPlugin extends ModGatedMixinPlugin {
    @Override
    protected String requiredModId() {
        return "sable_player_ragdoll";
    }
}
