package xyz.telleza.contraptionlights.light.color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Client-side color theme for <em>animated</em> color lights. A slot's color fades through an
 * ordered list of RGB <em>stops</em> (one color = a single swatch held still), cycling over
 * {@code period} ticks, so every light set to a slot shows the same current color at once.
 *
 * <p>A slot stores a <i>preset</i>: {@code stops} + {@code period}. Slots are referenced by 1-based
 * index, and {@link #hue(int)} gives a slot's current packed hue.
 *
 * <p>Each slot's <i>average</i> interpolated color is computed once per change and used as its color
 * until the first {@link #advance}. {@link #publish()} and {@link #reset()} swap the whole slot array
 * at once and force the next {@link #advance} to resolve.
 */
public final class AnimatedLightColor {
    /** Maximum number of animated slots. */
    public static final int MAX_SLOTS = 2;

    /** Default cycle length in ticks (10 s). */
    public static final int DEFAULT_PERIOD = 200;

    /** A stored slot: the ordered stops, the cycle period, and its loop average. */
    private record Preset(float[][] stops, int period, float[] average) {
    }

    /** Samples used to compute a preset's average color (its integral over the loop). */
    private static final int AVERAGE_SAMPLES = 64;

    /** The six hues of the rainbow gradient at 60° steps — red, yellow, green, cyan, blue, magenta. */
    private static final float[][] RAINBOW = {
            {1f, 0f, 0f}, {1f, 1f, 0f}, {0f, 1f, 0f}, {0f, 1f, 1f}, {0f, 0f, 1f}, {1f, 0f, 1f}};

    /** Slots being built up, one per {@link #register}; swapped in by {@link #publish}. */
    private static final List<Preset> REGISTERED = new ArrayList<>();

    /** The active slots, by index. Swapped by {@link #publish()}. Index = slot - 1. */
    private static volatile Preset[] presets = new Preset[0];

    /** The CURRENT sRGB color of each slot: the interpolated color after {@link #advance}, the average after {@link #publish}. */
    private static volatile float[][] current = new float[0][];

    /** Each slot's current color packed as 4 bits per channel (0xRGB). */
    private static volatile int[] hues = new int[0];

    /** Sentinel far enough below any real world time to guarantee the first {@link #advance} resolves. */
    private static volatile long lastTicks = Long.MIN_VALUE;

    private AnimatedLightColor() {}

    /** The fixed rainbow gradient. */
    public static float[][] rainbow() {
        return RAINBOW;
    }

    /** Forgets every slot. */
    public static synchronized void reset() {
        REGISTERED.clear();
        presets = new Preset[0];
        current = new float[0][];
        hues = new int[0];
        lastTicks = Long.MIN_VALUE;
    }

    /**
     * Adds one preset to the slot list being built, returning its 1-based slot index (or 0 if invalid or
     * the cap is full). A preset identical to one already added reuses that slot. The gradient is stored
     * verbatim, not re-normalized.
     */
    public static synchronized int register(float[][] stops, int period) {
        // Slots are 1-based, so 0 doubles as the "no slot" result here, just as hue() returns 0
        // for an unknown slot.
        if (stops == null || stops.length == 0 || period <= 0) {
            return 0;
        }
        // Duplicates are matched before the cap check, so an identical preset still gets its slot
        // once the cap is full.
        for (int i = 0; i < REGISTERED.size(); i++) {
            Preset existing = REGISTERED.get(i);
            // deepEquals compares the stop values, so an equal gradient in a different array still
            // reuses the slot.
            if (existing.period() == period && Arrays.deepEquals(existing.stops(), stops)) {
                return i + 1;
            }
        }
        if (REGISTERED.size() == MAX_SLOTS) {
            return 0;
        }
        // The stops array is held by reference, so the caller must not change it after
        // registering.
        REGISTERED.add(new Preset(stops, period, average(stops)));
        return REGISTERED.size();
    }

    /**
     * Swaps in every registered preset, computes each slot's static average tint, and forces
     * the next {@link #advance} to resolve, so a changed slot updates on the very next call.
     */
    public static synchronized void publish() {
        // A snapshot of the list: register calls made after this take effect only at the next
        // publish.
        presets = REGISTERED.toArray(new Preset[0]);
        float scale = ColorLightFeature.intensity();
        float[][] colors = new float[presets.length][];
        int[] packed = new int[presets.length];
        for (int i = 0; i < presets.length; i++) {
            // The average goes through the same intensity grading as advance, so the tint shown
            // before the first advance matches the animated colors in brightness.
            colors[i] = graded(presets[i].average(), scale);
            packed[i] = quantize(colors[i]);
        }
        current = colors;
        hues = packed;
        // Without this reset, an advance at the same tick as the last one would skip and leave the
        // averages showing.
        lastTicks = Long.MIN_VALUE;
    }

    /** True when at least one slot is defined and animated color is enabled. */
    public static boolean any() {
        return presets.length > 0 && ColorLightFeature.animatedColors();
    }

    public static int count() {
        return presets.length;
    }

    /** Whether a 1-based slot index currently refers to a defined slot while animation is enabled. */
    public static boolean valid(int slot) {
        return slot > 0 && slot <= presets.length && ColorLightFeature.animatedColors();
    }

    /** The slot's current sRGB color (intensity already folded in); white for an unknown slot. */
    public static float[] color(int slot) {
        // Read the volatile field once so the bounds check and the index hit the same array.
        float[][] snapshot = current;
        return slot > 0 && slot <= snapshot.length ? snapshot[slot - 1] : LightSourceColor.WHITE;
    }

    /** True for a hue value that is a 1-based animated-slot index rather than a packed hue. */
    public static boolean sentinel(int hue) {
        // Hues 1..MAX_SLOTS always mean a slot index, so those packed values never reach live() as
        // plain colors.
        return hue > 0 && hue <= MAX_SLOTS;
    }

    /**
     * The hue a beam should actually be drawn with: an animated-slot sentinel resolves to that slot's
     * current hue via {@link #hue}, and any other hue — including {@code 0} — passes through unchanged.
     */
    public static int live(int hue) {
        return sentinel(hue) ? hue(hue) : hue;
    }

    /** The CURRENT packed hue of a slot, or 0 for an unknown slot. */
    public static int hue(int slot) {
        int[] snapshot = hues;
        return slot > 0 && slot <= snapshot.length ? snapshot[slot - 1] : 0;
    }

    /**
     * Resolves every slot's current color for the world time {@code ticks}: each is the linearly
     * blended color between the stops around that point of the loop, and its packed hue is cached.
     * Does nothing when no slot is defined or {@code ticks} hasn't changed since the last call.
     */
    public static void advance(long ticks) {
        Preset[] snapshot = presets;
        // Repeated calls within one tick cost nothing; the Long.MIN_VALUE sentinel makes the first
        // real tick differ.
        if (snapshot.length == 0 || ticks == lastTicks) {
            return;
        }
        lastTicks = ticks;
        float scale = ColorLightFeature.intensity();
        float[][] colors = new float[snapshot.length][];
        int[] packed = new int[snapshot.length];
        for (int i = 0; i < snapshot.length; i++) {
            colors[i] = graded(sample(snapshot[i], ticks), scale);
            packed[i] = quantize(colors[i]);
        }
        current = colors;
        hues = packed;
    }

    /** The blended sRGB color at {@code ticks} into the preset's loop. */
    private static float[] sample(Preset preset, long ticks) {
        float[][] stops = preset.stops();
        if (stops.length == 1) {
            // A single stop is returned as the same array, held still for the whole period.
            return stops[0];
        }
        // floorMod keeps the phase in [0,1) for negative ticks. E.g. period 200, 3 stops, ticks
        // 250: 50/200 = 0.25, position 0.75, index 0, t 0.75.
        float phase = (float) Math.floorMod(ticks, preset.period()) / preset.period(); // [0,1)
        float position = phase * stops.length;
        int index = (int) position;
        // Float rounding can push phase * length up to length itself; clamp to the last stop.
        if (index >= stops.length) {
            index = stops.length - 1;
        }
        float t = position - index; // 0..1 between this stop and the next
        // The last stop blends back into stop 0, so the loop has no jump at the period boundary.
        return blend(stops[index], stops[(index + 1) % stops.length], t);
    }

    /**
     * Interpolates two sRGB stops linearly in LINEAR light by {@code t}, then normalizes the result.
     */
    private static float[] blend(float[] from, float[] to, float t) {
        float r = LightColorMath.srgbToLinear(from[0]) * (1 - t) + LightColorMath.srgbToLinear(to[0]) * t;
        float g = LightColorMath.srgbToLinear(from[1]) * (1 - t) + LightColorMath.srgbToLinear(to[1]) * t;
        float b = LightColorMath.srgbToLinear(from[2]) * (1 - t) + LightColorMath.srgbToLinear(to[2]) * t;
        return LightSourceColor.normalized(LightColorMath.linearToSrgb(r),
                LightColorMath.linearToSrgb(g), LightColorMath.linearToSrgb(b));
    }

    /**
     * Samples the whole loop and averages in LINEAR light, giving one representative static sRGB tint.
     */
    public static float[] averageOf(float[][] stops) {
        return average(stops);
    }

    private static float[] average(float[][] stops) {
        if (stops.length == 1) {
            return stops[0];
        }
        float r = 0f;
        float g = 0f;
        float b = 0f;
        for (int s = 0; s < AVERAGE_SAMPLES; s++) {
            // Since s < 64, index stays below stops.length. E.g. 6 stops, s = 10: position 0.9375,
            // mostly stop 0.
            float position = (s / (float) AVERAGE_SAMPLES) * stops.length;
            int index = (int) position;
            float[] sample = blend(stops[index], stops[(index + 1) % stops.length], position - index);
            r += LightColorMath.srgbToLinear(sample[0]);
            g += LightColorMath.srgbToLinear(sample[1]);
            b += LightColorMath.srgbToLinear(sample[2]);
        }
        return LightSourceColor.normalized(LightColorMath.linearToSrgb(r / AVERAGE_SAMPLES),
                LightColorMath.linearToSrgb(g / AVERAGE_SAMPLES), LightColorMath.linearToSrgb(b / AVERAGE_SAMPLES));
    }

    /** Grades a color toward white by the configured intensity; a scale of 1 leaves it unchanged. */
    private static float[] graded(float[] color, float scale) {
        // Scale exactly 1 returns the same array, not a copy.
        if (scale == 1f) {
            return color;
        }
        return LightSourceColor.normalized(
                LightColorMath.toWhite(color[0], scale),
                LightColorMath.toWhite(color[1], scale),
                LightColorMath.toWhite(color[2], scale));
    }

    /**
     * Packs a color into 4 bits per channel, brightness-normalized first: its strongest channel
     * becomes 15; a black color packs to 0.
     */
    private static int quantize(float[] color) {
        // E.g. (1, 0.5, 0): hi 1, channels 15, round(7.5) = 8 and 0, giving 0xF80.
        float hi = Math.max(color[0], Math.max(color[1], color[2]));
        if (hi <= 0f) {
            return 0;
        }
        return (ColorLightPayload.clamp4(Math.round(color[0] / hi * 15)) << 8)
                | (ColorLightPayload.clamp4(Math.round(color[1] / hi * 15)) << 4)
                | ColorLightPayload.clamp4(Math.round(color[2] / hi * 15));
    }
}
