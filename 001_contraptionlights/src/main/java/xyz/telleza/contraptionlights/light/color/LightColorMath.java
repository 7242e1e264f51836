package xyz.telleza.contraptionlights.light.color;

/**
 * Shared unit conversions for emitted-light colour.
 *
 * <p>A light's colour is a three-channel linear float triple in {@code [0, 1]}
 * (exact) or a packed 12-bit hue (apparent).
 *
 * <p>The shared core is an intensity↔brightness roundtrip
 * ({@link #brightness(double)} / {@link #levelOf(float)}) used to weight a hue
 * by its light level, plus the packed-hue and float-triple conversions.
 *
 * <p><strong>Colour space.</strong> Block colour is authored in sRGB (0–255), so
 * it's genuinely a gamma space. Lighting is energy, and energy adds in <em>linear</em>
 * light — adding two gammas produces dark, muddy blends (red + blue → dark
 * purple instead of magenta) and brightens the wrong hues. So the {@code float[]}
 * colours are <em>linear</em> light, converted from sRGB only where they enter
 * (an atlas texel, a packed hue) and re-encoded to sRGB where they leave for the
 * display (a dye, a glow colour, a quad tint). Linear light is also exactly
 * additive, which is what the field relies on.
 *
 * <p>Stateless.
 */
public final class LightColorMath {

        /** Per-channel tolerance for "is this colour black?" tests. */
        public static final float EPSILON = 0.0015f;

        /** Steps in the baked linear→sRGB lookup the readout converters use. */
        private static final int RATIO_STEPS = 1024;

        /**
         * {@link #srgbToLinear} baked for all 16 hue codes (one per 4-bit channel
         * nibble). A packed hue is only ever a pure sRGB hex colour (nibble {@code i}
         * ⇒ sRGB byte {@code i * 17}), so the three per-channel values are looked up
         * here — unpacking a hue costs no transcendental per channel.
         */
        private static final float[] HUE_LINEAR = new float[16];

        /**
         * Baked linear values of hue channels divided by a scale.
         * One row per scale (1..15), one index per hue channel nibble, each
         * {@code srgbToLinear(min(1, nibble / scale))}. Each row has only 16 entries, so
         * the full lookup table is 16 * 16 = 256 floats.
         */
        private static final float[][] HUE_LINEAR_SCALED = new float[16][16];

        /** Linear→sRGB over a brightness ratio {@code [0, 1]} — floats can't key a map, so binned. */
        private static final float[] SRGB_FROM_RATIO = new float[RATIO_STEPS + 1];

        static {
                // Nibble i stands for sRGB byte i * 17, so i / 15 is its exact sRGB fraction. For
                // example, nibble 8 gives 0.533 in sRGB, which is about 0.246 in linear light.
                for (int i = 0; i < 16; i++) HUE_LINEAR[i] = srgbToLinear(i / 15f);
                // Precompute the exact scaled channel ratios so scale == 15 mirrors
                // HUE_LINEAR and no runtime math happens in addScaledTint().
                for (int scale = 1; scale < 16; scale++) {
                        // Row 0 is never filled and stays all zeros. For example, scale 8 with
                        // nibble 4 gives srgbToLinear(0.5), about 0.214, while nibble 12 clamps to
                        // 1.
                        for (int i = 0; i < 16; i++) {
                                HUE_LINEAR_SCALED[scale][i] = srgbToLinear(Math.min(1f, i / (float) scale));
                        }
                }
                // There are RATIO_STEPS + 1 entries, so a ratio of exactly 1 has its own bin at
                // index 1024.
                for (int i = 0; i <= RATIO_STEPS; i++) SRGB_FROM_RATIO[i] = linearToSrgb(i / (float) RATIO_STEPS);
        }

        private LightColorMath() {}

        /** Display sRGB component → linear light (the numeric core of the sRGB curve). */
        public static float srgbToLinear(float c) {
                // Non-positive input returns 0 and never follows the linear segment below zero.
                if (c <= 0f) return 0f;
                return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4);
        }

        /** Linear light component → display sRGB (inverse of {@link #srgbToLinear}). */
        public static float linearToSrgb(float c) {
                if (c <= 0f) return 0f;
                // Input above 1 is not clamped, so the result can exceed 1. For example, 0.214
                // encodes back to about 0.5.
                return c <= 0.0031308f ? c * 12.92f : (float) (1.055 * Math.pow(c, 1.0 / 2.4) - 0.055);
        }

        /**
         * Blends a light channel toward white — so a colour intensity
         * (<em>how saturated</em> a light is) can dilute its hue:
         * {@code 1} is the pure author colour, {@code 0} a flat white body light,
         * in between a dyed-glass mix. The result is clamped to {@code [0, 1]}.
         */
        public static float toWhite(float channel, float white) {
                // A weight of 1 keeps the channel, and 0 gives 1. For example, channel 0.2 at
                // weight 0.5 gives 1 - 0.5 * 0.8 = 0.6.
                float toned = 1f - white * (1f - channel);
                return toned < 0f ? 0f : (toned > 1f ? 1f : toned);
        }

        /** {@code true} when a linear channel triple is above {@link #EPSILON} — i.e. not black. */
        public static boolean lit(float[] rgb) {
                // This tests the channel sum, not each channel, so three channels each just under
                // EPSILON still count as lit.
                return rgb[0] + rgb[1] + rgb[2] > EPSILON;
        }

        /**
         * Linear brightness a sub-source contributes at flood intensity {@code i}.
         * The straight {@code i / 15} reading reads a quarter-bright sub-torch as
         * invisible ghosting around a lamp; the soft curve below keeps a torch
         * meaningful at range while a full source stays 1.
         */
        public static float brightness(double intensity) {
                if (intensity <= 0) return 0f;
                // Intensities above 15 saturate at t = 1.
                double t = Math.min(intensity, 15) / 15d;
                // For example, level 15 gives 1, level 7.5 gives 0.5 / 2.5 = 0.2, and level 1
                // gives about 0.0175.
                return (float) (t / (4d - 3d * t));
        }

        /** Inverse of {@link #brightness}: the integer light level carrying linear brightness {@code b}, clamped to {@code [0, 15]}. */
        public static int levelOf(float b) {
                if (b <= 0) return 0;
                // This solves b = t / (4 - 3t) for t. For example, b = 0.2 gives 0.8 / 1.6 = 0.5,
                // then 7.5, which rounds to level 8.
                double t = (4d * b) / (1d + 3d * b);
                // Any b above 1 gives t above 1, which is capped here at 15.
                return Math.min(15, (int) Math.round(t * 15d));
        }

        /**
         * The linear-light value of one axis nibble of a packed hue — a lookup into
         * {@link #HUE_LINEAR}, exact for the pure sRGB hex colours an apparent light
         * packs.
         */
        public static float linearHue(int nibble) {
                // Only the low four bits are used, so any int indexes in range.
                return HUE_LINEAR[nibble & 0xF];
        }

        /** Resets all three linear-light channels to black. */
        public static void clear(float[] rgb) {
                rgb[0] = 0f;
                rgb[1] = 0f;
                rgb[2] = 0f;
        }

        /**
         * Adds the live colour of {@code hue} (resolved through {@link AnimatedLightColor#live})
         * at the linear brightness of light level {@code level} (see {@link #brightness}).
         */
        public static void addHue(float[] rgb, int hue, double level) {
                addTint(rgb, AnimatedLightColor.live(hue), brightness(level));
        }

        /**
         * Adds {@code weight * hue} to a linear-light triple. {@code hue} is the packed
         * {@code 0x0RGB} nibble layout {@link #HUE_LINEAR} unpacks (12 bits, four per
         * channel) from a hex colour — an exact sRGB round-trip at full value — so a mod
         * can blend any colour into a field without shipping a float triple; {@code 0}
         * or a zero weight is a no-op.
         */
        public static void addTint(float[] rgb, int hue, float weight) {
                // Only the low 12 bits of hue are read. A non-positive weight is skipped, so this
                // never lowers a channel.
                if (hue == 0 || weight <= 0f) return;
                rgb[0] += HUE_LINEAR[(hue >> 8) & 0xF] * weight;
                rgb[1] += HUE_LINEAR[(hue >> 4) & 0xF] * weight;
                rgb[2] += HUE_LINEAR[hue & 0xF] * weight;
        }

        /**
         * Adds {@code level * hue} to a linear-light triple, with each hue nibble first
         * divided by {@code brightness} (clamped to 1) via the precomputed
         * {@link #HUE_LINEAR_SCALED} table. A {@code 0} hue, non-positive
         * {@code brightness} or non-positive {@code level} is a no-op.
         */
        public static void addScaledTint(float[] rgb, int hue, int brightness, float level) {
                if (hue == 0 || brightness <= 0 || level <= 0f) return;

                // The row comes from the low four bits of brightness.
                float[] scaled = HUE_LINEAR_SCALED[brightness & 0xF];
                // For example, hue 0x8F4 at brightness 8 and level 2 gives red 8 / 8 = 1 → 2,
                // green clamps to 1 → 2, and blue 0.5 → 0.214 * 2 ≈ 0.43.
                float red = scaled[(hue >> 8) & 0xF] * level;
                float green = scaled[(hue >> 4) & 0xF] * level;
                float blue = scaled[hue & 0xF] * level;

                rgb[0] += red;
                rgb[1] += green;
                rgb[2] += blue;
        }

        /** Adds the hue-run cell's colour to a linear-light triple at its cell brightness. */
        public static void addCell(float[] rgb, int cell) {
                if (cell == 0) return;
                // Bits 12–15 hold the level, and bits 8–11, 4–7 and 0–3 hold red, green and blue.
                int level = (cell >>> 12) & 0xF;
                // A cell with a hue but level 0 adds nothing.
                if (level <= 0) return;
                float b = brightness(level);
                rgb[0] += HUE_LINEAR[(cell >> 8) & 0xF] * b;
                rgb[1] += HUE_LINEAR[(cell >> 4) & 0xF] * b;
                rgb[2] += HUE_LINEAR[cell & 0xF] * b;
        }

        /**
         * Packs the triple at {@code offset} into a hue-run cell — 4-bit colour plus
         * a 4-bit brightness — or {@code 0} (a dead cell) when it's black. A lit triple
         * gets at least level 1, so its hue is read alive.
         */
        public static int toCell(float[] rgb, int offset) {
                // This reads three consecutive floats from offset, so one array can hold many
                // triples.
                float r = rgb[offset], g = rgb[offset + 1], b = rgb[offset + 2];
                float peak = Math.max(r, Math.max(g, b));
                if (peak <= EPSILON) return 0;
                // The floor of 1 makes any triple above EPSILON produce a non-zero cell, even
                // below the level-1 brightness of about 0.0175.
                int level = Math.max(1, levelOf(peak));
                // For example, (0.2, 0.1, 0) gives level 8 and hue 0xFB0, so the cell is 0x8FB0.
                // addCell reads this back at a peak of brightness(8), about 0.222, not 0.2.
                return level << 12 | tint(r, g, b, peak, 15);
        }

        /**
         * Packs the triple into the hue tint field cells carry: the <em>hue</em> only —
         * each channel rounded in sRGB to its 4-bit nibble relative to the strongest
         * channel ({@link #tint(float, float, float, float, int)}, full brightness), never
         * the exact intensity. {@code 0} when it's black.
         */
        public static int tint(float[] rgb) {
                return tint(rgb[0], rgb[1], rgb[2]);
        }

        /**
         * Packs the triple into a hue with each channel scaled to {@code [0, levels]}
         * relative to the strongest channel, or {@code 0} when it's black.
         */
        public static int tint(float[] rgb, int levels) {
                // Levels must stay at or below 15, or a channel spills into its neighbour's
                // nibble.
                float peak = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
                return peak <= EPSILON ? 0 : tint(rgb[0], rgb[1], rgb[2], peak, levels);
        }

        /** Packs a raw linear-light RGB triple into a sRGB tint hue, or {@code 0} (black) when it's black. */
        public static int tint(float r, float g, float b) {
                float peak = Math.max(r, Math.max(g, b));
                return peak <= EPSILON ? 0 : tint(r, g, b, peak, 15);
        }

        private static int tint(float r, float g, float b, float peak, int levels) {
                // The layout is 0x0RGB, which the HUE_LINEAR unpackers read.
                return channel(r, peak, levels) << 8 | channel(g, peak, levels) << 4 | channel(b, peak, levels);
        }

        /**
         * Packs the triple into a fine hue code: 2 bits naming the brightest channel
         * plus a 3-bit value for each of the other two channels, scaled to
         * {@code scale} relative to the brightest. {@code -1} when it's black.
         */
        public static int fine(float[] rgb, int scale) {
                float peak = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
                if (peak <= EPSILON) return -1;
                // On ties, red wins over green and blue, and green wins over blue.
                int pivot = rgb[0] >= rgb[1] ? (rgb[0] >= rgb[2] ? 0 : 2) : (rgb[1] >= rgb[2] ? 1 : 2);
                // a is the first non-pivot channel in RGB order, and b the second. The pivot
                // itself is not stored and is implied full.
                int a = channel(rgb[pivot == 0 ? 1 : 0], peak, scale);
                int b = channel(rgb[pivot == 2 ? 1 : 2], peak, scale);
                // Each field is 3 bits, so scale must stay at or below 7. For example, (0.2, 0.1,
                // 0) at scale 7 gives pivot 0, a = 5, b = 0, so the code is 40.
                return pivot << 6 | a << 3 | b;
        }

        /** Materializes a fine-hue code into a packed hue with its pivot channel set to {@code level}. */
        public static int fineHue(int code, int level) {
                int pivot = (code >> 6) & 0b11;
                int a = (code >> 3) & 0b111;
                // a and b are placed unchanged, still on the scale given to fine, not rescaled to
                // level.
                int b = code & 0b111;
                if (pivot == 0) return level << 8 | a << 4 | b;
                // Pivot 3 is never produced by fine and falls through to the blue branch.
                return pivot == 1 ? a << 8 | level << 4 | b : a << 8 | b << 4 | level;
        }

        private static int channel(float value, float peak, int scale) {
                if (value <= 0f) return 0;
                // The ratio is at most 1 because peak is the maximum, so the index stays within
                // the 1025 bins.
                int ratio = Math.round(value / peak * RATIO_STEPS);
                // The peak channel returns scale directly, with no rounding loss. Other channels
                // are re-encoded to sRGB so HUE_LINEAR decodes them. For example, a ratio of 0.5
                // gives 0.735 * 15 ≈ 11.
                return ratio >= RATIO_STEPS ? scale : Math.min(scale, Math.round(SRGB_FROM_RATIO[ratio] * scale));
        }

}
