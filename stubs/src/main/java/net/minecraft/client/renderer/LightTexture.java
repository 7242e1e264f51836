// Stand-in for Minecraft's LightTexture: the packed light arithmetic (block << 4 | sky << 20) and the lightmap image it fills.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

public class LightTexture {
    // Protected, not private, so a test's subclass with a mixin merged in reaches them as the mixin does.
    protected final NativeImage lightPixels = new NativeImage(16, 16, false);
    protected final DynamicTexture lightTexture = new DynamicTexture(lightPixels);

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packedLight) {
        return (packedLight & 0xFFFF) >> 4;
    }

    public static int sky(int packedLight) {
        return packedLight >> 20 & 0xFFFF;
    }

    /**
     * Fills the lightmap, block light along x and sky light along y, each texel the brighter of a warm
     * block light and a white sky light on a dim floor, then uploads it.
     */
    public void updateLightTexture(float partialTicks) {
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                float blockLight = block / 15f;
                float skyLight = sky / 15f;
                int red = channel(Math.max(blockLight, skyLight));
                int green = channel(Math.max(blockLight * 0.85f, skyLight));
                int blue = channel(Math.max(blockLight * 0.7f, skyLight));
                lightPixels.setPixelRGBA(block, sky, 0xFF000000 | blue << 16 | green << 8 | red);
            }
        }
        lightTexture.upload();
    }

    /** A light fraction 0..1 as a byte, over a floor of 0.05 so unlit places are not black. */
    protected static int channel(float light) {
        return Math.round((0.05f + 0.95f * light) * 255f);
    }
}
