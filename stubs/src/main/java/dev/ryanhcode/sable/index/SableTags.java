// Stand-in for Sable's SableTags: only the tag this project reads.
package dev.ryanhcode.sable.index;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class SableTags {
    public static final TagKey<Block> ALWAYS_CHUNK_RENDERING =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("sable", "always_chunk_rendering"));

    private SableTags() {
    }
}
