// Stand-in for Minecraft's BakedQuad: packed vertex data and its sprite.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Lacks Minecraft's tint index, face and shade flag.
 */
public class BakedQuad {
    protected final int[] vertices;
    protected final TextureAtlasSprite sprite;

    public BakedQuad(int[] vertices, TextureAtlasSprite sprite) {
        this.vertices = vertices;
        this.sprite = sprite;
    }

    public int[] getVertices() {
        return vertices;
    }

    public TextureAtlasSprite getSprite() {
        return sprite;
    }
}
