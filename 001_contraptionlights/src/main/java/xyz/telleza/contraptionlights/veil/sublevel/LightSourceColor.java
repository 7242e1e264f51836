package xyz.telleza.contraptionlights.veil.sublevel;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * A single rendered colour for a light source block, used as the emitter's tint. Known emitters
 * use a curated palette; any other block gets a colour derived from its particle texture, and
 * white when that fails.
 */
public final class LightSourceColor {

    /**
     * Returned for blocks with no curated colour and no usable texture.
     */
    public static final float[] WHITE = {1f, 1f, 1f};

    /**
     * Factor by which each channel's distance from the averaged luma is multiplied in fromTexture.
     */
    private static final float SATURATION_BOOST = 4.0f;

    /** Per-block results of {@link #of}. */
    private static final Map<Block, float[]> cache = new HashMap<>();
    /** Hand-picked colours that take precedence over texture sampling. */
    private static final Map<Block, float[]> curated = new HashMap<>();

    static {
        // Pure white.
        put(new float[]{1f, 1f, 1f},
                Blocks.END_ROD);

        // Warm gold for glowstone, redstone lamps and copper bulbs.
        float[] glowGold = {1f, 0.53f, 0.24f};
        put(glowGold,
                Blocks.GLOWSTONE, Blocks.REDSTONE_LAMP,
                Blocks.COPPER_BULB, Blocks.EXPOSED_COPPER_BULB, Blocks.WEATHERED_COPPER_BULB, Blocks.OXIDIZED_COPPER_BULB,
                Blocks.WAXED_COPPER_BULB, Blocks.WAXED_EXPOSED_COPPER_BULB, Blocks.WAXED_WEATHERED_COPPER_BULB,
                Blocks.WAXED_OXIDIZED_COPPER_BULB);

        // Orange flame/light sources.
        float[] torchWarm = {1f, 0.57f, 0.3f};
        put(torchWarm, Blocks.TORCH, Blocks.WALL_TORCH, Blocks.LANTERN);
        float[] fireOrange = {1f, 0.44f, 0.14f};
        put(fireOrange, Blocks.JACK_O_LANTERN, Blocks.CAMPFIRE);

        put(new float[]{0.67f, 0.83f, 1f}, Blocks.SEA_LANTERN);
        put(new float[]{1f, 0.30f, 0.07f}, Blocks.SHROOMLIGHT);
        put(new float[]{1f, 0.35f, 0.10f}, Blocks.MAGMA_BLOCK);
        float[] glowBerry = {1f, 0.39f, 0.09f};
        put(glowBerry, Blocks.CAVE_VINES, Blocks.CAVE_VINES_PLANT);

        float[] amethyst = {0.76f, 0.35f, 1f};
        put(amethyst,
                Blocks.AMETHYST_CLUSTER, Blocks.SMALL_AMETHYST_BUD,
                Blocks.MEDIUM_AMETHYST_BUD, Blocks.LARGE_AMETHYST_BUD);

        // Cyan/teal blues.
        put(new float[]{0.5f, 0.75f, 1f}, Blocks.BEACON);
        put(new float[]{0.47f, 1f, 1f}, Blocks.SEA_PICKLE);

        float[] soulCyan = {0.14f, 0.91f, 1f};
        put(soulCyan, Blocks.SOUL_TORCH, Blocks.SOUL_WALL_TORCH, Blocks.SOUL_LANTERN, Blocks.SOUL_CAMPFIRE, Blocks.SOUL_FIRE);

        // Redstone red.
        float[] redstoneRed = {1f, 0.03f, 0.03f};
        put(redstoneRed,
                Blocks.REDSTONE_TORCH, Blocks.REDSTONE_WALL_TORCH,
                Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE,
                Blocks.REDSTONE_BLOCK);

        float[] deepPurple = {0.82f, 0.18f, 1f};
        put(deepPurple, Blocks.CRYING_OBSIDIAN, Blocks.ENCHANTING_TABLE);

        put(new float[]{0.73f, 1f, 1f}, Blocks.GLOW_LICHEN);

        float[] sculkBlue = {0.25f, 0.75f, 1f};
        put(sculkBlue,
                Blocks.SCULK, Blocks.SCULK_VEIN, Blocks.SCULK_CATALYST,
                Blocks.SCULK_SHRIEKER, Blocks.SCULK_SENSOR, Blocks.CALIBRATED_SCULK_SENSOR);

        // Other emitters.
        put(new float[]{1f, 0.63f, 0.15f}, Blocks.BREWING_STAND);
        put(new float[]{1f, 0.77f, 0.32f}, Blocks.OCHRE_FROGLIGHT);
        put(new float[]{0.46f, 1f, 0.46f}, Blocks.VERDANT_FROGLIGHT);
        put(new float[]{1f, 0.45f, 0.82f}, Blocks.PEARLESCENT_FROGLIGHT);

        // Candles: the plain candle and the neutral-dyed ones share the flame orange;
        // the other dyed candles use their saturated dye colour.
        put(fireOrange, Blocks.CANDLE, Blocks.WHITE_CANDLE, Blocks.LIGHT_GRAY_CANDLE, Blocks.GRAY_CANDLE, Blocks.BLACK_CANDLE, Blocks.BROWN_CANDLE);
        put(new float[]{1f, 0.10f, 0.10f}, Blocks.RED_CANDLE);
        put(new float[]{1f, 0.50f, 0.10f}, Blocks.ORANGE_CANDLE);
        put(new float[]{1f, 1f, 0.10f}, Blocks.YELLOW_CANDLE);
        put(new float[]{0.10f, 1f, 0.10f}, Blocks.LIME_CANDLE);
        put(new float[]{0.30f, 1f, 0.30f}, Blocks.GREEN_CANDLE);
        put(new float[]{0.30f, 0.80f, 1f}, Blocks.CYAN_CANDLE);
        put(new float[]{0.50f, 0.65f, 1f}, Blocks.LIGHT_BLUE_CANDLE);
        put(new float[]{0.10f, 0.15f, 1f}, Blocks.BLUE_CANDLE);
        put(new float[]{0.70f, 0.30f, 1f}, Blocks.PURPLE_CANDLE);
        put(new float[]{1f, 0.10f, 1f}, Blocks.MAGENTA_CANDLE);
        put(new float[]{1f, 0.40f, 1f}, Blocks.PINK_CANDLE);
    }

    private LightSourceColor() {
    }

    private static void put(float[] color, Block... blocks) {
        for (Block block : blocks) {
            // A later put for the same block replaces the earlier colour, and listed blocks share
            // one array.
            curated.put(block, color);
        }
    }

    public static float[] of(BlockState state) {
        Block block = state.getBlock();
        // The cache is keyed by Block, not BlockState, so every state of a block shares whichever
        // colour was computed first.
        float[] cached = cache.get(block);
        // The returned array is the cached, curated or WHITE instance itself, so modifying it
        // changes the colour for every block sharing it.
        if (cached != null) return cached;
        float[] color = compute(state, block);
        cache.put(block, color);
        return color;
    }

    private static float[] compute(BlockState state, Block block) {
        // Curated blocks: skip the texture and use the hand-picked colour.
        float[] c = curated.get(block);
        if (c != null) return c;

        // Fallback: derived from the block's rendered texture.
        float[] fromTexture = fromTexture(state);
        if (fromTexture != null) return fromTexture;

        return WHITE;
    }

    /**
     * The block's dominant hue, derived from its particle sprite. Pixels are weighted by
     * alpha AND chroma, so nearly transparent pixels are skipped and gray ones get little weight
     * while saturated details stand out. Then a saturation boost.
     *
     * <p>Reads the sprite's original image. One-time per block thanks to
     * {@link #cache}. Returns null when the sprite or image is missing, no pixel contributes,
     * or anything throws.
     */
    private static float[] fromTexture(BlockState state) {
        try {
            TextureAtlasSprite sprite = Minecraft.getInstance().getBlockRenderer()
                    .getBlockModelShaper().getBlockModel(state)
                    .getParticleIcon(ModelData.EMPTY);
            if (sprite == null) return null;
            // Samples the sprite's own image, so neighbouring atlas sprites never mix into the
            // average.
            NativeImage image = sprite.contents().getOriginalImage();
            if (image == null) return null;

            int width = image.getWidth(), height = image.getHeight();
            double sumR = 0, sumG = 0, sumB = 0, sumW = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // getPixelRGBA packs ABGR, so red is the low byte and blue sits at bits 16–23;
                    // reading it as ARGB would swap red and blue.
                    int px = image.getPixelRGBA(x, y); // packed ABGR
                    int a = (px >>> 24) & 0xFF;
                    // Pixels with alpha below 16 (out of 255) are skipped outright rather than
                    // given a small weight.
                    if (a < 16) continue;
                    int r = px & 0xFF, g = (px >>> 8) & 0xFF, b = (px >>> 16) & 0xFF;
                    // Chroma is max minus min channel, scaled to 0–1: an opaque pure red pixel
                    // weighs 1.02, an opaque gray one only 0.02, about 51 times less.
                    double chroma = (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b))) / 255.0;
                    // A tiny floor so wholly-monochrome blocks (iron, quartz) still average sensibly.
                    double weight = (a / 255.0) * (chroma + 0.02);
                    sumR += r * weight;
                    sumG += g * weight;
                    sumB += b * weight;
                    sumW += weight;
                }
            }
            // Zero when every pixel was skipped for low alpha or the image has no pixels.
            if (sumW <= 0) return null;

            float r = (float) (sumR / sumW) / 255f;
            float g = (float) (sumG / sumW) / 255f;
            float b = (float) (sumB / sumW) / 255f;

            // Saturation boost: shift each channel away from the averaged colour's luma.
            // Gray colours (r==g==b) stay gray; chromatic ones diverge.
            float grey = 0.2126f * r + 0.7152f * g + 0.0722f * b;
            r = clamp01(grey + (r - grey) * SATURATION_BOOST);
            g = clamp01(grey + (g - grey) * SATURATION_BOOST);
            b = clamp01(grey + (b - grey) * SATURATION_BOOST);

            // Renormalise so the strongest channel reaches 1.0. Uniform across RGB:
            // preserves the hue the boost just opened up.
            float max = Math.max(r, Math.max(g, b));
            // All channels can clamp to zero for a dark average; returning null then falls back to
            // white.
            if (max <= 0f) return null;
            return new float[]{r / max, g / max, b / max};
        } catch (Throwable t) {
            return null;
        }
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Only the derived cache is emptied; curated colours stay, and texture-derived ones are
     * recomputed from the current sprites on the next lookup.
     */
    public static void clear() {
        cache.clear();
    }
}
