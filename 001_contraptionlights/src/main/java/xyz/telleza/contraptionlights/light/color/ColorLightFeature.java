package xyz.telleza.contraptionlights.light.color;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;

import xyz.telleza.contraptionlights.compat.IrisCompat;
import xyz.telleza.contraptionlights.config.ContraptionLightsClientConfig;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

/**
 * Coloured-light state mirrored from the client config into volatiles, the shader-pack gate and the active
 * flag, plus the helpers that turn accumulated light into a tagged colour word and back into a tint.
 */
public final class ColorLightFeature {
    /**
     * The config toggle as last read by refresh. Readers use active instead, which also accounts
     * for a shader pack.
     */
    private static volatile boolean enabled;

    private static volatile boolean shaderPack;

    /**
     * Always enabled && !shaderPack. Both refresh and refreshShaderPack recompute it, and the
     * blend and tag paths return their input unchanged while it is false.
     */
    private static volatile boolean active;

    /** Whether the terrain mesher emits the extended vertex format. */
    private static volatile boolean sodiumFormatExtended;

    /**
     * Defaults that hold until the first successful refresh.
     */
    private static volatile float intensity = 1.0f;
    private static volatile boolean colorfulCandles = true;
    private static volatile boolean deriveColorFromTexture = true;
    private static volatile boolean animatedColors = true;

    /**
     * Set whenever a colour-affecting setting changes; {@link #consumeTuningChange} claims it. The
     * generation counter is bumped alongside.
     */
    private static volatile boolean tuningDirty;
    private static final AtomicInteger TUNING = new AtomicInteger();

    /** Per-thread depth of open {@link #beginBake} brackets. */
    private static final ThreadLocal<int[]> BAKE = ThreadLocal.withInitial(() -> new int[1]);

    private ColorLightFeature() {}

    public static float intensity() {
        return intensity;
    }

    public static boolean colorfulCandles() {
        return colorfulCandles;
    }

    public static boolean deriveColorFromTexture() {
        return deriveColorFromTexture;
    }

    public static boolean animatedColors() {
        return animatedColors;
    }

    /** The current tuning generation. */
    public static int tuningGeneration() {
        return TUNING.get();
    }

    /** Flags a palette change and bumps the tuning generation. */
    public static void markPaletteChanged() {
        tuningDirty = true;
        TUNING.incrementAndGet();
    }

    /** Claims any pending tuning change; returns whether one was pending. */
    public static boolean consumeTuningChange() {
        // Only the first call after a change returns true; later calls return false until the flag
        // is set again.
        if (!tuningDirty) {
            return false;
        }
        tuningDirty = false;
        return true;
    }

    public static boolean isEnabled() {
        return active;
    }

    /**
     * The configured toggle, independent of the active flag (which is also off while a shader pack is in use).
     * Returns false when the config is not available.
     */
    public static boolean isConfigured() {
        ContraptionLightsClientConfig config = ContraptionLightsConfigs.client();
        if (config == null) {
            return false;
        }
        // A config value can throw when read, and that counts as off, the same as a missing
        // config.
        try {
            return config.enableColoredLight.get();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /** Records whether the mesher produces the extended vertex format. */
    public static void setSodiumFormatExtended(boolean extended) {
        sodiumFormatExtended = extended;
    }

    public static boolean isSodiumFormatExtended() {
        return sodiumFormatExtended;
    }

    /**
     * Reloads the cached settings from the client config and, if anything changed, mirrors them into the
     * volatiles and drops the colour caches. Does nothing while the config is unavailable or unreadable.
     */
    public static void refresh() {
        ContraptionLightsClientConfig config = ContraptionLightsConfigs.client();
        if (config == null) {
            return;
        }
        boolean value;
        float intensityValue;
        boolean candles;
        boolean derive;
        boolean animated;
        // All five values are read before any field is written, so a read that throws leaves every
        // cached setting unchanged.
        try {
            value = config.enableColoredLight.get();
            intensityValue = config.colorIntensity.get().floatValue();
            candles = config.colorfulCandles.get();
            derive = config.deriveColorFromTexture.get();
            animated = config.animatedLightColors.get();
        } catch (RuntimeException exception) {
            return;
        }

        // Intensity is compared exactly, so any float difference counts as a tuning change.
        boolean tuningChanged = intensityValue != intensity
                || candles != colorfulCandles || derive != deriveColorFromTexture
                || animated != animatedColors;
        // When neither the toggle nor any tuning value changed, nothing is published and no cache
        // is dropped, so repeated calls are cheap.
        if (value == enabled && !tuningChanged) {
            return;
        }
        enabled = value;
        // A shader pack keeps coloured light inactive even when it is configured on.
        active = value && !shaderPack;
        intensity = intensityValue;
        colorfulCandles = candles;
        deriveColorFromTexture = derive;
        animatedColors = animated;
        // A change to the toggle alone also republishes the animated colours, bumps the generation
        // and drops both colour caches.
        AnimatedLightColor.publish();
        tuningDirty = true;
        TUNING.incrementAndGet();
        LightSourceColor.clear();
        ColorLightEngine.clear();
    }

    /**
     * Re-checks whether a shader pack is in use. Returns false when nothing changed; otherwise updates the
     * active flag, drops the engine caches and returns whether coloured light is enabled in the config.
     */
    public static boolean refreshShaderPack() {
        boolean probe = IrisCompat.isShaderPackInUse();
        // Only an actual change in the shader-pack state touches the active flag or the caches.
        if (probe == shaderPack) {
            return false;
        }
        shaderPack = probe;
        active = enabled && !probe;
        ColorLightEngine.clear();
        // When coloured light is configured off, active stays false either way, so the caller is
        // told nothing visible changed.
        return enabled;
    }

    /** The calling thread's engine scratch. */
    public static ColorLightEngine.Scratch scratch() {
        return ColorLightEngine.scratch();
    }

    public static boolean accumulate(BlockAndTintGetter level, int blockX, int blockY, int blockZ,
            int blockLight, float[] outTint) {
        return accumulate(ColorLightEngine.scratch(), level, blockX, blockY, blockZ, blockLight, outTint);
    }

    public static boolean accumulate(ColorLightEngine.Scratch scratch, BlockAndTintGetter level,
            int blockX, int blockY, int blockZ, int blockLight, float[] outTint) {
        return accumulate(scratch, level, blockX, blockY, blockZ, blockLight, outTint, true);
    }

    private static boolean accumulate(ColorLightEngine.Scratch scratch, BlockAndTintGetter level,
            int blockX, int blockY, int blockZ, int blockLight, float[] outTint, boolean unlimited) {
        // The unlimited lookup ignores the engine's per-tick budget; the budgeted one may not resolve.
        int cell = unlimited
                ? ColorLightEngine.cellAt(scratch, level, blockX, blockY, blockZ)
                : ColorLightEngine.budgetedCellAt(scratch, level, blockX, blockY, blockZ);
        return accumulateCell(scratch, cell, blockX, blockY, blockZ, blockLight, outTint);
    }

    /**
     * Builds the tint for a cell word: the low 16 bits are the static colour, the high bits carry the two
     * animated slot levels (one nibble each), which land in the scratch's animated weights. Dynamic lights
     * are added when the block light is positive. Returns whether any light reached the position.
     */
    public static boolean accumulateCell(ColorLightEngine.Scratch scratch, int cell, int blockX, int blockY,
            int blockZ, int blockLight, float[] outTint) {
        // Both animated weights are reset first, so a cell without animated bits keeps no weights
        // from the previous accumulation on this scratch.
        LightColorMath.clear(outTint);
        float[] anim = scratch.animWeight;
        anim[0] = 0.0f;
        anim[1] = 0.0f;
        LightColorMath.addCell(outTint, cell & 0xFFFF);
        // Unsigned shift of the upper half. For example, cell 0x00230ABC gives the static colour
        // 0x0ABC, slot 1 level 3 and slot 2 level 2.
        int animLevels = cell >>> 16;
        if (animLevels != 0) {
            anim[0] = LightColorMath.brightness(animLevels & 0xf);
            anim[1] = LightColorMath.brightness(animLevels >> 4 & 0xf);
        }
        // Dynamic lights are added only where block light is positive.
        if (blockLight > 0) {
            DynamicLightColor.accumulate(scratch, blockX, blockY, blockZ, outTint);
        }
        // A position lit only by animated light still counts as lit.
        return LightColorMath.lit(outTint) || anim[0] > 0.0f || anim[1] > 0.0f;
    }

    /** The tagged hue at a position, 0 when unlit. */
    public static int hueAt(BlockAndTintGetter level, int blockX, int blockY, int blockZ, int blockLight) {
        return hueAt(ColorLightEngine.scratch(), level, blockX, blockY, blockZ, blockLight);
    }

    public static int hueAt(ColorLightEngine.Scratch scratch, BlockAndTintGetter level, int blockX,
            int blockY, int blockZ, int blockLight) {
        float[] tint = scratch.tint;
        // The result overwrites scratch.tint and scratch.animWeight, so a later call on the same
        // scratch replaces both.
        return accumulate(scratch, level, blockX, blockY, blockZ, blockLight, tint)
                ? tagged(tint, scratch.animWeight) : 0;
    }

    /**
     * The tagged hue on a face's side: at the neighbour the face points to, falling back to the block's own
     * cell; 0 when neither is lit.
     */
    public static int faceHue(BlockAndTintGetter level, BlockPos pos, Direction face, int blockLight) {
        int hue = face == null ? 0 : hueAt(level, pos.getX() + face.getStepX(), pos.getY() + face.getStepY(),
                pos.getZ() + face.getStepZ(), blockLight);
        return hue != 0 ? hue : hueAt(level, pos.getX(), pos.getY(), pos.getZ(), blockLight);
    }

    /** Opens a bake on this thread: until the matching {@link #endBake}, lookups ignore the build budget. */
    public static void beginBake() {
        BAKE.get()[0]++;
    }

    public static void endBake() {
        int[] depth = BAKE.get();
        if (depth[0] > 0) {
            depth[0]--;
        }
    }

    /** The tagged hue for an already gathered cell word, 0 when unlit. */
    public static int hueOfCell(ColorLightEngine.Scratch scratch, int cell, int blockX, int blockY, int blockZ,
            int blockLight) {
        float[] tint = scratch.tint;
        return accumulateCell(scratch, cell, blockX, blockY, blockZ, blockLight, tint)
                ? tagged(tint, scratch.animWeight) : 0;
    }

    /** The tagged hue using the engine's budgeted lookup (unlimited inside a bake); used by {@link #tag}. */
    private static int budgetedHueAt(ColorLightEngine.Scratch scratch, BlockAndTintGetter level, int blockX,
            int blockY, int blockZ, int blockLight) {
        float[] tint = scratch.tint;
        return accumulate(scratch, level, blockX, blockY, blockZ, blockLight, tint, BAKE.get()[0] > 0)
                ? tagged(tint, scratch.animWeight) : 0;
    }

    /** The animated slot weights from the last accumulation on this scratch: index 0 = slot 1, 1 = slot 2. */
    public static float[] animWeights(ColorLightEngine.Scratch scratch) {
        return scratch.animWeight;
    }

    /** Encodes a linear tint plus the two animated slot weights into a tagged hue. */
    public static int tagged(float[] linear, float[] animWeight) {
        return tagged(linear, animWeight[0], animWeight[1]);
    }

    /**
     * Encodes a linear tint plus two animated slot weights. Without a valid animated slot the result is the
     * plain tint (slot 0); with both slots a slot-3 pair payload; with one slot its index in bits 12..13
     * plus the static share and fine colour code.
     */
    public static int tagged(float[] linear, float animWeight1, float animWeight2) {
        // A positive weight on a slot that AnimatedLightColor does not report valid is dropped, as
        // if that slot were absent.
        boolean has1 = animWeight1 > 0.0f && AnimatedLightColor.valid(1);
        boolean has2 = animWeight2 > 0.0f && AnimatedLightColor.valid(2);
        if (!has1 && !has2) {
            return LightColorMath.tint(linear);
        }
        float staticWeight = Math.max(linear[0], Math.max(linear[1], linear[2]));
        if (staticWeight <= LightColorMath.EPSILON) {
            staticWeight = 0.0f; // negligible static light counts as none
        }
        if (has1 && has2) {
            // Both shares use a 0..7 scale. For example, static 0.5 with slot weights 0.25 and
            // 0.25 gives round(3.5) = 4 for the static share, and t = 0.5 gives a first share of
            // 4.
            int staticShare = clampShare(Math.round(staticWeight / (staticWeight + animWeight1 + animWeight2) * ColorLightPayload.PAIR_STEPS));
            float t = animWeight1 / (animWeight1 + animWeight2);
            if (staticShare == 0) {
                // No static share: spend the bits on a finer split between the two slots.
                return ColorLightPayload.packPairFine(Math.round(t * ColorLightPayload.PAIR_FINE_STEPS));
            }
            // The pair payload keeps only two bits per channel of the static tint.
            return ColorLightPayload.packPair(LightColorMath.tint(linear, ColorLightPayload.PAIR_LEVEL), staticShare,
                    clampShare(Math.round(t * ColorLightPayload.PAIR_STEPS)));
        }
        int slot = has1 ? 1 : 2;
        float animWeight = has1 ? animWeight1 : animWeight2;
        // Only animated light is present, so the payload is just the slot index with a zero share.
        if (staticWeight <= 0.0f) {
            return slot << 12;
        }
        // SHARE_STEPS is 14. For example, static 0.6 against a slot weight of 0.4 gives round(8.4)
        // = 8.
        int share = Math.round(staticWeight / (staticWeight + animWeight) * ColorLightPayload.SHARE_STEPS);
        if (share <= 0) {
            return slot << 12;
        }
        if (share >= ColorLightPayload.SHARE_STEPS) {
            // The static light dominates entirely: encode it as a plain tint.
            return LightColorMath.tint(linear);
        }
        int fine = LightColorMath.fine(linear, ColorLightPayload.HUE_LEVEL);
        // A negative fine code drops the static part and falls back to a slot-only payload.
        if (fine < 0) {
            return slot << 12;
        }
        return (slot << 12) | ColorLightPayload.packShared(share, fine);
    }

    /** Clamps a share to 0..{@link ColorLightPayload#PAIR_STEPS}. */
    private static int clampShare(int staticShare) {
        return staticShare < 0 ? 0 : Math.min(staticShare, ColorLightPayload.PAIR_STEPS);
    }

    /** Resolves a tagged hue to a plain tint, evaluating animated slots at their current colours. */
    public static int resolve(int tagged) {
        // Bits 12..13 select the form: 0 is a plain RGB444 tint, 1 or 2 a single animated slot,
        // and 3 a slot pair.
        int slot = tagged >> 12 & 3;
        if (slot == 0) {
            return tagged & 0xFFF;
        }
        // Uses the thread's resolveTint, not tint, so a tint being built on the same scratch is
        // not overwritten.
        float[] tint = ColorLightEngine.scratch().resolveTint;
        LightColorMath.clear(tint);
        spread(tint, tagged, 1.0f);
        return LightColorMath.tint(tint);
    }

    /** Adds a slot-tagged hue to the tint: the static share at its encoded colour, the rest at the slot colours. */
    private static void spread(float[] tint, int tagged, float weight) {
        int slot = tagged >> 12 & 3;
        int payload = tagged & 0xFFF;
        // Decodes what packPair and packPairFine wrote. For example, static share 4 with first
        // share 4 gives a static part of 4/7 ≈ 0.571, slot 1 ≈ 0.245 and slot 2 ≈ 0.184.
        if (slot == ColorLightPayload.BOTH) {
            float staticShare = ColorLightPayload.pairStaticShare(payload) / (float) ColorLightPayload.PAIR_STEPS;
            float animWeight = 1.0f - staticShare;
            float t = animWeight * ColorLightPayload.pairFirstFraction(payload);
            LightColorMath.addScaledTint(tint, ColorLightPayload.pairHue(payload),
                    ColorLightPayload.PAIR_LEVEL, weight * staticShare);
            LightColorMath.addTint(tint, AnimatedLightColor.hue(1), weight * t);
            LightColorMath.addTint(tint, AnimatedLightColor.hue(2), weight * (animWeight - t));
            return;
        }
        // Single-slot form: the static share is out of 14, and the slot colour gets the remainder.
        float staticShare = ColorLightPayload.sharedShare(payload) / (float) ColorLightPayload.SHARE_STEPS;
        LightColorMath.addScaledTint(tint, LightColorMath.fineHue(ColorLightPayload.sharedCode(payload),
                ColorLightPayload.HUE_LEVEL), ColorLightPayload.HUE_LEVEL, weight * staticShare);
        LightColorMath.addTint(tint, AnimatedLightColor.hue(slot), weight * (1.0f - staticShare));
    }

    /**
     * Blends four corner lightmaps into the colour payload of a vertex with equal weights; a corner without
     * light falls back to the last corner. Returns the input unchanged when inactive or unlit.
     */
    public static int blendCorner(int tagged, int corner0, int corner1, int corner2, int corner3) {
        if (!active) {
            return tagged;
        }
        ColorLightEngine.Scratch scratch = ColorLightEngine.scratch();
        float[] tint = scratch.tint;
        float[] anim = begin(scratch);
        // A corner whose block and sky bytes are both zero takes corner3's value, so corner3
        // stands in for it.
        addCorner(tint, anim, (corner0 & ColorLightPayload.BASE_MASK) == 0 ? corner3 : corner0, 0.25f);
        addCorner(tint, anim, (corner1 & ColorLightPayload.BASE_MASK) == 0 ? corner3 : corner1, 0.25f);
        addCorner(tint, anim, (corner2 & ColorLightPayload.BASE_MASK) == 0 ? corner3 : corner2, 0.25f);
        addCorner(tint, anim, corner3, 0.25f);
        int composed = merge(tint, anim);
        // The payload is ORed in, so any bits already set in the payload positions mix with it.
        return composed == 0 ? tagged : tagged | ColorLightPayload.fromLevels(composed);
    }

    /** Blends four corner lightmaps into the colour payload of a vertex with the given weights. */
    public static int blendWeighted(int tagged, int corner0, int corner1, int corner2, int corner3,
            float weight0, float weight1, float weight2, float weight3) {
        // No fallback for unlit corners, and the weights are used as given without normalising.
        if (!active) {
            return tagged;
        }
        ColorLightEngine.Scratch scratch = ColorLightEngine.scratch();
        float[] tint = scratch.tint;
        float[] anim = begin(scratch);
        addCorner(tint, anim, corner0, weight0);
        addCorner(tint, anim, corner1, weight1);
        addCorner(tint, anim, corner2, weight2);
        addCorner(tint, anim, corner3, weight3);
        int composed = merge(tint, anim);
        return composed == 0 ? tagged : tagged | ColorLightPayload.fromLevels(composed);
    }

    /** Zeroes the scratch tint and animated accumulators for one blend. */
    private static float[] begin(ColorLightEngine.Scratch scratch) {
        LightColorMath.clear(scratch.tint);
        // cornerAnimWeight index 0 collects slot 1 and index 1 collects slot 2. merge hands them to tagged
        // as the slot weights.
        float[] anim = scratch.cornerAnimWeight;
        for (int index = 0; index < anim.length; index++) {
            anim[index] = 0.0f;
        }
        return anim;
    }

    /**
     * Adds one corner's colour payload, weighted by its brightness: plain tints go straight into the tint,
     * slot-tagged payloads split into their static share and the animated slot accumulators.
     */
    private static void addCorner(float[] tint, float[] anim, int corner, float weight) {
        // The corner weight is scaled by its brightness, so a corner with zero block light adds
        // nothing.
        float total = weightOf(corner) * weight;
        if (total <= 0.0f) {
            return;
        }
        int tagged = ColorLightPayload.taggedLevelsOf(corner);
        // taggedLevelsOf leaves only the slot above bit 11, so this shift yields 0..3.
        int slot = tagged >> 12;
        if (slot == 0) {
            LightColorMath.addTint(tint, tagged & 0xFFF, total);
            return;
        }
        int payload = tagged & 0xFFF;
        if (slot == ColorLightPayload.BOTH) {
            float staticShare = ColorLightPayload.pairStaticShare(payload) / (float) ColorLightPayload.PAIR_STEPS;
            float animWeight = 1.0f - staticShare;
            float t = animWeight * ColorLightPayload.pairFirstFraction(payload);
            LightColorMath.addScaledTint(tint, ColorLightPayload.pairHue(payload),
                    ColorLightPayload.PAIR_LEVEL, total * staticShare);
            anim[0] += total * t;
            anim[1] += total * (animWeight - t);
            return;
        }
        float staticShare = ColorLightPayload.sharedShare(payload) / (float) ColorLightPayload.SHARE_STEPS;
        LightColorMath.addScaledTint(tint, LightColorMath.fineHue(ColorLightPayload.sharedCode(payload),
                ColorLightPayload.HUE_LEVEL), ColorLightPayload.HUE_LEVEL, total * staticShare);
        anim[slot - 1] += total * (1.0f - staticShare);
    }

    /** Encodes the accumulated tint and animated weights into a tagged hue. */
    public static int merge(float[] tint, float[] anim) {
        return tagged(tint, anim);
    }

    /** A corner's weight from the low byte of its packed lightmap. */
    private static float weightOf(int lightmap) {
        // The low byte holds the block light times 16. For example, 0xF0 / 16 = 15.0.
        return LightColorMath.brightness((lightmap & 0xFF) / 16.0);
    }

    /**
     * ORs the colour payload for a position onto a packed lightmap. Leaves the lightmap untouched when
     * coloured light is inactive, the level is null or the position is unlit.
     */
    public static int tag(int lightmap, BlockAndTintGetter level, BlockPos pos) {
        return tag(lightmap, level, pos.getX(), pos.getY(), pos.getZ());
    }

    /** Coordinate form of {@link #tag(int, BlockAndTintGetter, BlockPos)}. */
    public static int tag(int lightmap, BlockAndTintGetter level, int blockX, int blockY, int blockZ) {
        if (!active || level == null) {
            return lightmap;
        }
        // The block light nibble only decides whether dynamic lights are added. The budgeted
        // lookup can leave a position untagged when the engine cannot resolve it.
        int hue = budgetedHueAt(ColorLightEngine.scratch(), level, blockX, blockY,
                blockZ, (lightmap >> 4) & 0xF);
        return hue == 0 ? lightmap : lightmap | ColorLightPayload.fromLevels(hue);
    }

}
