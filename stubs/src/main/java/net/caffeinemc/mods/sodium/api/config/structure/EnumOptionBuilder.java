// Stand-in for Sodium's EnumOptionBuilder: only the members this project calls.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class EnumOptionBuilder<E extends Enum<E>> extends OptionBuilder<E, EnumOptionBuilder<E>> {
    private final Class<E> enumClass;
    private Function<E, Component> elementNameProvider;

    public EnumOptionBuilder(ResourceLocation id, Class<E> enumClass) {
        super(id);
        this.enumClass = enumClass;
    }

    public EnumOptionBuilder<E> setElementNameProvider(Function<E, Component> provider) {
        this.elementNameProvider = provider;
        return this;
    }

    public Class<E> getEnumClass() {
        return this.enumClass;
    }

    public Component getElementName(E element) {
        return this.elementNameProvider != null ? this.elementNameProvider.apply(element) : Component.literal(element.name());
    }
}
