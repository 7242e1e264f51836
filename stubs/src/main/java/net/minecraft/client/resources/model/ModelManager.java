// Stand-in for Minecraft's ModelManager: the block model shaper and the texture atlases.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        // Any new location gets an empty atlas here, whereas Minecraft rejects a location that is
        // not one of its atlases.
        return atlases.computeIfAbsent(location, ignored -> new TextureAtlas());
    }
}
