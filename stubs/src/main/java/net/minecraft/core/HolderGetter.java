// Stand-in for Minecraft's HolderGetter: only the members this project calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    Optional<Holder<T>> get(ResourceKey<T> key);
}
