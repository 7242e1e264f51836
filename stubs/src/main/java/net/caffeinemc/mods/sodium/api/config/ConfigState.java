// Stand-in for Sodium's ConfigState: only the members this project calls. Reads the options' bound values.
package net.caffeinemc.mods.sodium.api.config;

import java.util.Map;

import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.minecraft.resources.ResourceLocation;

public class ConfigState {
    private final Map<ResourceLocation, OptionBuilder<?, ?>> options;

    public ConfigState(Map<ResourceLocation, OptionBuilder<?, ?>> options) {
        this.options = options;
    }

    public <E extends Enum<E>> E readEnumOption(ResourceLocation id, Class<E> type) {
        return type.cast(this.option(id).getValue());
    }

    public boolean readBooleanOption(ResourceLocation id) {
        return (Boolean) this.option(id).getValue();
    }

    private OptionBuilder<?, ?> option(ResourceLocation id) {
        OptionBuilder<?, ?> option = this.options.get(id);
        if (option == null) {
            throw new IllegalArgumentException("No option " + id);
        }
        return option;
    }
}
