// Stand-in for Minecraft's Holder: only the members this project calls.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);
}
