// Stand-in for Sodium's OptionPageBuilder: only the members this project calls.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class OptionPageBuilder {
    private Component name;
    private final List<OptionGroupBuilder> groups = new ArrayList<>();

    public OptionPageBuilder setName(Component name) {
        this.name = name;
        return this;
    }

    public OptionPageBuilder addOptionGroup(OptionGroupBuilder group) {
        this.groups.add(group);
        return this;
    }

    /** An option added straight to the page goes into a trailing group without a name. */
    public OptionPageBuilder addOption(OptionBuilder<?, ?> option) {
        OptionGroupBuilder last = this.groups.isEmpty() ? null : this.groups.get(this.groups.size() - 1);
        if (last == null || last.getName() != null) {
            last = new OptionGroupBuilder();
            this.groups.add(last);
        }
        last.addOption(option);
        return this;
    }

    public Component getName() {
        return this.name;
    }

    public List<OptionGroupBuilder> getGroups() {
        return this.groups;
    }
}
