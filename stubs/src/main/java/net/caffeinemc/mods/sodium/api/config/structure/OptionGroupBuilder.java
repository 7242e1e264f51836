// Stand-in for Sodium's OptionGroupBuilder: only the members this project calls.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class OptionGroupBuilder {
    private Component name;
    private final List<OptionBuilder<?, ?>> options = new ArrayList<>();

    public OptionGroupBuilder setName(Component name) {
        this.name = name;
        return this;
    }

    public OptionGroupBuilder addOption(OptionBuilder<?, ?> option) {
        this.options.add(option);
        return this;
    }

    public Component getName() {
        return this.name;
    }

    public List<OptionBuilder<?, ?>> getOptions() {
        return this.options;
    }
}
