// Stand-in for Minecraft's TextureAtlas: the sprites of one atlas by name, the missing sprite otherwise.
package net.minecraft.client.renderer.texture;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();
    /**
     * Exists before any upload, so early lookups get it; Minecraft's atlas throws then.
     */
    private final TextureAtlasSprite missingSprite = new TextureAtlasSprite(MissingTextureAtlasSprite.create());

    public void upload(Collection<TextureAtlasSprite> sprites) {
        texturesByName.clear();
        for (TextureAtlasSprite sprite : sprites) {
            texturesByName.put(sprite.contents().name(), sprite);
        }
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return texturesByName.getOrDefault(name, missingSprite);
    }
}
