package xyz.telleza.contraptionlights.light.color;

// Packs a colour payload into the unused bits of a packed lightmap: red in bits 8..11, blue's low three bits
// in 12..14, green in 24..27, blue's high bit in 28 and the animated slot in 29..30.
public final class ColorLightPayload {
    /**
     * MASK covers bits 8..14 and 24..30, where the payload lives. BASE_MASK covers the block and
     * sky bytes it must not touch.
     */
    public static final int MASK = 0x7F007F00;
    public static final int BASE_MASK = 0x00FF00FF;
    public static final int SHARE_STEPS = 14;
    public static final int BOTH = 3;
    public static final int PAIR_STEPS = 7;
    public static final int PAIR_LEVEL = 3;
    public static final int PAIR_FINE_STEPS = 511;
    public static final int HUE_LEVEL = 7;

    private ColorLightPayload() {}

    /**
     * For example, pack(15, 8, 9) gives 0x18001F00: red 0xF00, blue low bits 0x1000, green
     * 0x08000000 and blue high bit 0x10000000.
     */
    public static int pack(int red, int green, int blue) {
        return (red & 0xF) << 8
                | (blue & 0b111) << 12
                | (green & 0xF) << 24
                | ((blue >> 3) & 0b1) << 28;
    }

    public static int packSlot(int slot) {
        // Masked to two bits, so the slot stays in bits 29..30 and never reaches the sign bit.
        return (slot & 0b11) << 29;
    }

    public static int slot(int payload) {
        return (payload >>> 29) & 0b11;
    }

    public static int red(int payload) {
        return (payload >> 8) & 0xF;
    }

    public static int green(int payload) {
        return (payload >> 24) & 0xF;
    }

    public static int blue(int payload) {
        return ((payload >> 12) & 0b111) | (((payload >> 28) & 0b1) << 3);
    }

    // Turns a tagged RGB444 value (slot in bits 12..13) into the lightmap payload bits.
    public static int fromLevels(int packedRgb444) {
        // Everything from bit 12 up is treated as the slot, and packSlot keeps only two bits of
        // it.
        return pack(packedRgb444 >> 8 & 0xF, packedRgb444 >> 4 & 0xF, packedRgb444 & 0xF)
                | packSlot(packedRgb444 >> 12);
    }

    public static int clamp4(int value) {
        return value < 0 ? 0 : Math.min(value, 15);
    }

    // Merges a world light with a vertex's baked light: block and sky each take the larger level, and the colour
    // payload yields (is dropped) when the baked light is set and at least as bright as the world's block light.
    public static int mergeBaked(int light, int stored) {
        if (stored == 0) {
            return light;
        }
        int levels = Math.max(light & 0xFF, stored & 0xFF) | Math.max(light >> 16 & 0xFF, stored >> 16 & 0xFF) << 16;
        return levels | light & ((stored & 0xFF) >= (light & 0xFF) ? 0x80008000 : MASK | 0x80008000);
    }

    // The payload's colour as RGB444.
    public static int levelsOf(int payload) {
        return red(payload) << 8 | green(payload) << 4 | blue(payload);
    }

    // Slot 3 payload: first-slot share in bits 9..11, static share in 6..8, a 2-bit-per-channel static hue below.
    public static int packPair(int hue444, int staticShare, int firstShare) {
        // 0x3000 sets slot 3. Each share has three bits, so values above 7 wrap.
        return 0x3000 | (firstShare & 0b111) << 9 | (staticShare & 0b111) << 6
                | ((hue444 >> 8) & 0b11) << 4 | ((hue444 >> 4) & 0b11) << 2 | (hue444 & 0b11);
    }

    // Single-slot payload: static share above a fine colour code in the low byte.
    public static int packShared(int share, int code) {
        // A share of at most 14 fits in bits 8..11, which leaves bits 12..13 free for the slot.
        return share << 8 | code & 0xFF;
    }

    /** The static share, 0..{@link #SHARE_STEPS}. */
    public static int sharedShare(int hue) {
        return hue >> 8 & 0xF;
    }

    /** The fine colour code of a single-slot payload. */
    public static int sharedCode(int hue) {
        return hue & 0xFF;
    }

    // Slot 3 payload without static light: a 9-bit split between the two slots, spread over bits 9..11 and 0..5.
    public static int packPairFine(int firstShare) {
        int clamped = firstShare < 0 ? 0 : Math.min(firstShare, PAIR_FINE_STEPS);
        // For example, 300 stores 4 in bits 9..11 and 44 in bits 0..5. Bits 6..8 stay zero, which
        // is how pairFirstFraction tells this form from packPair.
        return 0x3000 | (clamped >> 6) << 9 | (clamped & 0x3F);
    }

    // The first slot's fraction of the animated part: the fine split when there is no static share.
    public static float pairFirstFraction(int hue) {
        if (pairStaticShare(hue) == 0) {
            return ((hue >> 9 & 0b111) << 6 | (hue & 0x3F)) / (float) PAIR_FINE_STEPS;
        }
        return pairFirstShare(hue) / (float) PAIR_STEPS;
    }

    public static int pairHue(int hue) {
        // Spreads the three 2-bit channels back into RGB444 positions, so each channel is 0..3.
        return ((hue >> 4) & 0b11) << 8 | ((hue >> 2) & 0b11) << 4 | (hue & 0b11);
    }

    public static int pairStaticShare(int hue) {
        return (hue >> 6) & 0b111;
    }

    public static int pairFirstShare(int hue) {
        return (hue >> 9) & 0b111;
    }

    // The payload's colour with its slot in bits 12..13.
    public static int taggedLevelsOf(int payload) {
        return slot(payload) << 12 | levelsOf(payload);
    }

    // Normalises a linear colour to its brightest channel as RGB444; 0 for null or black.
    public static int hueOf(float[] linear) {
        if (linear == null) {
            return 0;
        }
        float intensity = ColorLightFeature.intensity();
        float red = LightColorMath.toWhite(linear[0], intensity);
        float green = LightColorMath.toWhite(linear[1], intensity);
        float blue = LightColorMath.toWhite(linear[2], intensity);
        float max = Math.max(red, Math.max(green, blue));
        if (max <= 0.0f) {
            return 0;
        }
        // Scales so the brightest channel becomes 15. For example, (1.0, 0.5, 0.0) after toWhite
        // gives 0xF80.
        return clamp4(Math.round((red / max) * 15.0f)) << 8
                | clamp4(Math.round((green / max) * 15.0f)) << 4
                | clamp4(Math.round((blue / max) * 15.0f));
    }
}
