package xyz.telleza.contraptionlights.light.color;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Publishes the sRGB color each defined animated slot is showing into row {@link #ROW} of the
 * lightmap image, so shaders can {@code texelFetch} it.
 *
 * <p>Each slot takes 3 texels (one per RGB channel) at columns {@code (slot-1)*3 .. +2}; the channel
 * value is stored in the alpha byte, leaving the pixel's RGB untouched.
 */
public final class AnimatedLightmap {
    /** The lightmap row that carries the animated colors. */
    public static final int ROW = 0;

    private AnimatedLightmap() {
    }

    /** The lightmap column carrying {@code channel} (0..2) of animated {@code slot} (1-based). */
    public static int column(int slot, int channel) {
        // Slot 1 uses columns 0..2 and slot 2 uses columns 3..5. The shader's cl_animated reads
        // the same columns with a 0-based slot.
        return (slot - 1) * 3 + channel;
    }

    /**
     * Writes every defined slot's current color into {@code pixels} (the lightmap's RGBA image). No-op
     * when no animated color is live. Advances the slots to the current game time first; stops at the
     * image's right edge.
     */
    public static void write(NativeImage pixels) {
        if (pixels == null || !ColorLightFeature.isEnabled() || !AnimatedLightColor.any()) {
            return;
        }
        // The slots resolve first, so the written texels match this frame's game time.
        advance();
        for (int slot = 1; slot <= AnimatedLightColor.count(); slot++) {
            float[] color = AnimatedLightColor.color(slot);
            for (int channel = 0; channel < 3; channel++) {
                int x = column(slot, channel);
                // Later columns only grow, so nothing after the first one past the edge can fit.
                if (x >= pixels.getWidth()) {
                    return;
                }
                // Clamped to 0..1 before scaling, e.g. 0.5 becomes round(127.5) = 128.
                int alpha = Math.round(Math.min(1f, Math.max(0f, color[channel])) * 255f);
                int pixel = pixels.getPixelRGBA(x, ROW);
                // Only the top byte is replaced; the low 24 bits of the lightmap pixel are kept.
                pixels.setPixelRGBA(x, ROW, (pixel & 0x00FFFFFF) | (alpha << 24));
            }
        }
    }

    private static void advance() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level, the colors stay as last resolved, or at the published averages.
        if (level != null) {
            AnimatedLightColor.advance(level.getGameTime());
        }
    }
}
