// Stand-in for Sodium's BooleanOptionBuilder: only the members this project calls.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.resources.ResourceLocation;

public class BooleanOptionBuilder extends OptionBuilder<Boolean, BooleanOptionBuilder> {
    public BooleanOptionBuilder(ResourceLocation id) {
        super(id);
    }
}
