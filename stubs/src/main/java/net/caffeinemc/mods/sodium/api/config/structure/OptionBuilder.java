// Stand-in for the common part of Sodium's option builders: what this project calls, and what the host reads back.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class OptionBuilder<V, B extends OptionBuilder<V, B>> {
    private final ResourceLocation id;
    private Component name;
    private Component tooltip;
    private V defaultValue;
    private Consumer<V> setter;
    private Supplier<V> getter;
    private StorageEventHandler storageHandler;
    private Function<ConfigState, Boolean> enabledProvider;
    private List<ResourceLocation> dependencies = List.of();

    protected OptionBuilder(ResourceLocation id) {
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B setName(Component name) {
        this.name = name;
        return this.self();
    }

    public B setTooltip(Component tooltip) {
        this.tooltip = tooltip;
        return this.self();
    }

    public B setDefaultValue(V value) {
        this.defaultValue = value;
        return this.self();
    }

    public B setBinding(Consumer<V> setter, Supplier<V> getter) {
        this.setter = setter;
        this.getter = getter;
        return this.self();
    }

    public B setStorageHandler(StorageEventHandler handler) {
        this.storageHandler = handler;
        return this.self();
    }

    public B setEnabledProvider(Function<ConfigState, Boolean> provider, ResourceLocation... dependencies) {
        this.enabledProvider = provider;
        this.dependencies = List.of(dependencies);
        return this.self();
    }

    public ResourceLocation getId() {
        return this.id;
    }

    public Component getName() {
        return this.name;
    }

    public Component getTooltip() {
        return this.tooltip;
    }

    public V getDefaultValue() {
        return this.defaultValue;
    }

    public List<ResourceLocation> getDependencies() {
        return this.dependencies;
    }

    /** The value read through the binding, or the default while nothing is bound. */
    public V getValue() {
        return this.getter != null ? this.getter.get() : this.defaultValue;
    }

    /** Writes {@code value} through the binding, then tells the storage handler. */
    public void setValue(V value) {
        if (this.setter != null) {
            this.setter.accept(value);
        }
        if (this.storageHandler != null) {
            this.storageHandler.afterSave();
        }
    }

    /** True without an enabled provider. */
    public boolean isEnabled(ConfigState state) {
        return this.enabledProvider == null || this.enabledProvider.apply(state);
    }
}
