// Stand-in for Minecraft's DynamicTexture: a texture filled from an image; its upload only issues GL calls, so it is empty here.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    /** Copies the image to the GPU; no GL call is made here. */
    public void upload() {
    }
}
