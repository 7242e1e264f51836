package xyz.telleza.contraptionlights.mixin;

/**
 * Gates every mixin that targets Create's classes on Create actually being
 * present.
 */
public class CreateMixinPlugin extends ModGatedMixinPlugin {

    @Override
    protected String requiredModId() {
        // This must equal Create's mod id exactly. Otherwise every gated mixin is skipped, or
        // applied when its targets are absent.
        return "create";
    }
}
