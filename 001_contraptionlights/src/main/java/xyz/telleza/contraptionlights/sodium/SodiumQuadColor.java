package xyz.telleza.contraptionlights.sodium;

import net.caffeinemc.mods.sodium.client.model.light.data.LightDataAccess;
import net.caffeinemc.mods.sodium.client.model.light.data.QuadLightData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightPayload;

/**
 * Stamps the coloured-light payload into a Sodium quad's light data. Leaves the data untouched
 * when coloured lighting is off.
 */
public final class SodiumQuadColor {
    private SodiumQuadColor() {}

    /** Stamp the light for a quad with no face to reference; the hue is read at the block itself. */
    public static void applyAt(LightDataAccess cache, BlockPos pos, QuadLightData out) {
        apply(cache, pos, null, out);
    }

    public static void apply(LightDataAccess cache, BlockPos pos, Direction lightFace, QuadLightData out) {
        // With no cache or the feature off, the light data is not touched.
        if (cache == null || !ColorLightFeature.isEnabled()) return;
        BlockAndTintGetter level = cache.getLevel();
        if (level == null) return;

        // Read the hue at the neighbour the light face points to, falling back to the block itself.
        int levels = 0;
        // A null face skips the neighbour read and goes straight to the block itself.
        if (lightFace != null) {
            levels = levels(cache, level,
                    pos.getX() + lightFace.getStepX(),
                    pos.getY() + lightFace.getStepY(),
                    pos.getZ() + lightFace.getStepZ());
        }
        // A zero hue at the neighbour falls back to the block's own position.
        if (levels == 0) levels = levels(cache, level, pos.getX(), pos.getY(), pos.getZ());
        // A zero hue at both positions leaves the quad's light as it is.
        if (levels == 0) return;

        int payload = ColorLightPayload.fromLevels(levels);
        int[] lm = out.lm;
        for (int i = 0; i < lm.length; i++) {
            // The mask keeps the low byte and top bit of each 16-bit half and clears bits 8–14 and
            // 24–30 for the payload. Any payload bit outside those would be ORed into the kept
            // light values.
            lm[i] = (lm[i] & 0x80FF80FF) | payload;
        }
    }

    /** The hue read for a single position from its block light. */
    private static int levels(LightDataAccess cache, BlockAndTintGetter level, int x, int y, int z) {
        // The hue is looked up with the block light unpacked from the cache at that same position.
        return ColorLightFeature.hueAt(level, x, y, z, LightDataAccess.unpackBL(cache.get(x, y, z)));
    }
}
