// Stand-in for Minecraft's Registry: a plain id <-> value map with tags, only the members this project calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements HolderGetter<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new HashMap<>();
    private final Map<T, ResourceLocation> idOf = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        idOf.put(value, id);
        return value;
    }

    public void bindTag(TagKey<T> tag, T value) {
        tags.computeIfAbsent(tag, t -> new HashSet<>()).add(value);
    }

    /**
     * An unregistered value likewise gives null here, where a defaulted registry in the game gives
     * its default id.
     */
    public ResourceLocation getKey(T value) {
        return idOf.get(value);
    }

    /**
     * An unknown id gives null here, whereas the game's defaulted registries, such as blocks and
     * items, give their default entry.
     */
    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Holder<T> wrapAsHolder(T value) {
        return new Holder<>() {
            @Override
            public T value() {
                return value;
            }

            @Override
            public boolean is(TagKey<T> tag) {
                Set<T> members = tags.get(tag);
                return members != null && members.contains(value);
            }
        };
    }

    public HolderGetter<T> asLookup() {
        return this;
    }

    @Override
    public Optional<Holder<T>> get(ResourceKey<T> key) {
        return getOptional(key.location()).map(this::wrapAsHolder);
    }
}
