// Stand-in for Sodium's ConfigBuilder: only the members this project calls. It records what is built.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.minecraft.resources.ResourceLocation;

public class ConfigBuilder {
    private final Map<ResourceLocation, OptionBuilder<?, ?>> options = new LinkedHashMap<>();
    private final List<ModOptionsBuilder> mods = new ArrayList<>();

    private <O extends OptionBuilder<?, ?>> O register(O option) {
        if (this.options.putIfAbsent(option.getId(), option) != null) {
            throw new IllegalArgumentException("Duplicate option " + option.getId());
        }
        return option;
    }

    public BooleanOptionBuilder createBooleanOption(ResourceLocation id) {
        return this.register(new BooleanOptionBuilder(id));
    }

    public IntegerOptionBuilder createIntegerOption(ResourceLocation id) {
        return this.register(new IntegerOptionBuilder(id));
    }

    public <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(ResourceLocation id, Class<E> enumClass) {
        return this.register(new EnumOptionBuilder<>(id, enumClass));
    }

    public OptionGroupBuilder createOptionGroup() {
        return new OptionGroupBuilder();
    }

    public OptionPageBuilder createOptionPage() {
        return new OptionPageBuilder();
    }

    public ModOptionsBuilder registerOwnModOptions() {
        ModOptionsBuilder mod = new ModOptionsBuilder();
        this.mods.add(mod);
        return mod;
    }

    public Map<ResourceLocation, OptionBuilder<?, ?>> getOptions() {
        return this.options;
    }

    public List<ModOptionsBuilder> getMods() {
        return this.mods;
    }

    /** The state the enabled providers read: every option's bound value. */
    public ConfigState getState() {
        return new ConfigState(this.options);
    }
}
