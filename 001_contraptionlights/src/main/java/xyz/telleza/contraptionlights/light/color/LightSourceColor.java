package xyz.telleza.contraptionlights.light.color;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

import xyz.telleza.contraptionlights.light.BlockLight;
import xyz.telleza.contraptionlights.light.WrappedBlockLight;

/**
 * Resolves the emitted colour of a light source as an {@code [r, g, b]}
 * float triple in {@code [0, 1]}, normalised to its brightest channel.
 * {@link ColorLightPayload#hueOf} packs it down to a 12-bit hue.
 *
 * <p><strong>Providers first.</strong> Registered {@link LightColorProviders} are
 * consulted before anything else.
 *
 * <p><strong>Developer definitions next.</strong> {@link LightColorDefinitions} lets
 * an author pin a colour to blocks, either as an exact colour or as a texture id
 * whose sprite is averaged.
 *
 * <p><strong>Texture fallback.</strong> When enabled, the colour is sampled from the
 * source's <em>lit layer</em>: the sprites of the lit model minus those of the
 * block's own dimmest state (the bright furnace faces from a {@code lit=true}
 * furnace), so a torch's warm flame and a lamp's glow fall out without naming any
 * texture. Without a separable layer the particle sprite is used. If nothing
 * yields a colour, a soft warm default applies.
 *
 * <p>Animated sources take their colour from {@link AnimatedLightColor}.
 *
 * <p>{@link #WHITE} is returned when the colour feature is off. Results are cached
 * per {@link BlockState}; {@link #clear()} resets after a resource reload.
 *
 * <p><strong>Client-only.</strong> Touches textures and
 * {@link net.minecraft.client.Minecraft}; nothing here is loaded on a dedicated
 * server.
 */
public final class LightSourceColor {

    /** Fallback emitted colour — pass-through white. */
    public static final float[] WHITE = {1f, 1f, 1f};

    /** Soft warm fallback when no colour can be derived for a block. */
    static final float[] TORCH_WARM = {1.0f, 0.57f, 0.30f};

    /** Saturation multiplier on the averaged flame hue (re-derived from chromatic texels). */
    private static final float SATURATION_BOOST = 2.5f;

    /** Below this chroma range the averaged colour counts as grey. */
    private static final float GREY_CHROMA = 0.05f;

    /** Deterministic quad-list seed — read-only texture-name inspection only. */
    private static final long QUAD_SEED = 42L;

    /**
     * Two threads missing at once both compute, and either result is kept. compute never returns
     * null, which ConcurrentHashMap would reject.
     */
    private static final Map<BlockState, float[]> cache = new ConcurrentHashMap<>();
    /** Cached {@link AnimatedLightColor} slot per state ({@code 0} = not animated). */
    private static final Map<BlockState, Integer> animated = new ConcurrentHashMap<>();

    private LightSourceColor() {
    }

    /**
     * Resolves the emitted colour for the light source at {@code pos} — the
     * level-aware entry point. Tries the registered colour providers first
     * ({@link LightColorProviders}, the public-API override), and on a miss falls
     * back to the state from {@link WrappedBlockLight#lightState}, so a block whose
     * light state differs from its live state still gets the matching colour.
     * Gated on {@link ColorLightFeature#isEnabled()}; returns {@link #WHITE} when the
     * feature is off.
     */
    public static float[] of(BlockGetter level, BlockPos pos, BlockState state) {
        if (!ColorLightFeature.isEnabled()) return WHITE;
        // Registered providers outrank the definitions and the texture colour.
        if (LightColorProviders.any()) {
            // A provider's answer is not cached, so providers are asked on every call.
            float[] forced = LightColorProviders.color(level, pos, state);
            if (forced != null) return forced;
        }
        try {
            // Only RuntimeException is caught, so Errors propagate.
            return of(WrappedBlockLight.lightState(level, pos, state));
        } catch (RuntimeException e) {
            // A third-party block entity crashing the lookup must not take down the
            // caller: degrade to the cached state-only colour.
            return of(state);
        }
    }

    /**
     * Returns the emitted colour for {@code state} alone (no NBT, no providers).
     * Gated on {@link ColorLightFeature#isEnabled()}; returns {@link #WHITE} when the
     * feature is off. An animated state yields its {@link AnimatedLightColor} colour;
     * otherwise the result is cached per {@link BlockState}.
     */
    public static float[] of(BlockState state) {
        if (!ColorLightFeature.isEnabled()) return WHITE;
        // An animated source derives its colour per frame (see AnimatedLightColor); a
        // plain state keeps its cached baked colour.
        int id = animatedSlot(state);
        // An animated colour is fetched per call and never cached.
        if (id != 0) return AnimatedLightColor.color(id);
        float[] cached = cache.get(state);
        // The cached array is shared between callers and must not be modified.
        if (cached != null) return cached;
        float[] color = compute(state);
        // This keeps the texture-derivation choice in force at compute time until clear().
        cache.put(state, color);
        return color;
    }

    /**
     * The 12-bit source hue of the block at {@code pos} — the level-aware twin of
     * {@link #sourceHue(BlockState)}. An animated source yields its animation slot;
     * a static source keys on the hue of its colour.
     */
    public static int sourceHue(BlockGetter level, BlockPos pos, BlockState state) {
        int id = animatedSlot(level, pos, state);
        // An animated slot outranks any provider colour here, because providers are only asked
        // through of.
        return id != 0 ? id : ColorLightPayload.hueOf(of(level, pos, state));
    }

    /**
     * The source hue <em>code</em> of {@code state} from the state alone (no block
     * entity, no per-query provider): an animated source yields its animation slot,
     * a static source the hue of its colour.
     */
    public static int sourceHue(BlockState state) {
        int id = animatedSlot(state);
        return id != 0 ? id : ColorLightPayload.hueOf(of(state));
    }

    /**
     * The source hue <em>code</em> of {@code state} with its block-entity
     * {@code nbt} context, so providers reading the entity are taken into account.
     * Animated sources yield their animation slot exactly as above.
     */
    public static int sourceHue(BlockState state, @Nullable CompoundTag nbt) {
        int id = animatedSlot(state);
        // The live state is used here, not WrappedBlockLight.lightState.
        return id != 0 ? id : ColorLightPayload.hueOf(of(state, nbt));
    }

    /**
     * {@code state}'s emitted colour with its block-entity {@code nbt} context — the
     * path a caller that holds a block entity takes, so a {@link LightColorProvider}
     * reading the entity is consulted. Falls back to {@link #of(BlockState)} when no
     * provider answers.
     */
    public static float[] of(BlockState state, @Nullable CompoundTag nbt) {
        if (!ColorLightFeature.isEnabled()) return WHITE;
        // The API override outranks the definitions, as in the level-aware overload.
        if (LightColorProviders.any()) {
            float[] forced = LightColorProviders.color(state, nbt);
            if (forced != null) return forced;
        }
        return of(state);
    }

    /**
     * The <em>animated</em> slot from the {@link WrappedBlockLight#lightState},
     * not the live state. Still state-keyed (the colour is per frame, not per entity).
     */
    public static int animatedSlot(BlockGetter level, BlockPos pos, BlockState state) {
        // The common case has no animation at all: answer the cheap gate before
        // paying a WrappedBlockLight lookup.
        if (!AnimatedLightColor.any()) return 0;
        try {
            // Called only when some animation exists, so non-animated worlds skip the block-entity
            // lookup.
            return animatedSlot(WrappedBlockLight.lightState(level, pos, state));
        } catch (RuntimeException e) {
            // Same rule as of(BlockGetter,...): a crashing third-party block entity
            // falls back to the live state.
            return animatedSlot(state);
        }
    }

    /**
     * The {@link AnimatedLightColor} slot {@code state}'s emission derives its colour
     * from, or {@code 0}. Cached per state, so the definition lookup runs once per
     * state.
     */
    public static int animatedSlot(BlockState state) {
        // This returns 0 without caching, so enabling animation or the feature later still
        // triggers a lookup.
        if (!AnimatedLightColor.any() || !ColorLightFeature.isEnabled()) return 0;
        Integer cached = animated.get(state);
        if (cached != null) return cached;
        int id = LightColorDefinitions.resolveAnimated(state);
        // A result of 0 is cached too, so non-animated states resolve once.
        animated.put(state, id);
        return id;
    }

    /**
     * Applies the <b>colour intensity</b> grader to a drawn colour: toward
     * white for intensities below {@code 1} (a desaturating blend with
     * {@link LightColorMath#toWhite}), unchanged at {@code 1}, and all-white at
     * {@code 0}. A {@code null} colour passes through. See
     * {@link ColorLightFeature#intensity}.
     */
    public static float[] graded(float[] rgb) {
        float intensity = ColorLightFeature.intensity();
        // At intensity 1 the same array is returned, not a copy.
        if (rgb == null || intensity == 1f) return rgb;
        // For example, intensity 0.5 turns (1, 0.57, 0.3) into (1, 0.785, 0.65).
        return new float[]{
                LightColorMath.toWhite(rgb[0], intensity),
                LightColorMath.toWhite(rgb[1], intensity),
                LightColorMath.toWhite(rgb[2], intensity)};
    }

    /**
     * Resolves the emitted colour in priority order:
     * <ol>
     *   <li><em>Developer definitions</em> ({@link LightColorDefinitions}) — a pinned
     *       colour, or a named texture averaged via {@link #fromNamedTexture}.</li>
     *   <li><em>Lit-layer texture average</em> ({@link #fromTexture}), skipped when
     *       texture derivation is off.</li>
     *   <li>{@link #TORCH_WARM} otherwise.</li>
     * </ol>
     */
    private static float[] compute(BlockState state) {
        // An author's per-block colour (pinned float triple, or a texture id averaged
        // from a named sprite); when that yields nothing, fall through below.
        LightColorDefinitions.Entry entry = LightColorDefinitions.resolve(state);
        if (entry != null) {
            if (entry.color() != null) return entry.color();
            // A texture id that fails to resolve falls through to lit-layer derivation, not
            // straight to TORCH_WARM.
            float[] fromTexture = fromNamedTexture(entry.texture());
            if (fromTexture != null) return fromTexture;
        }
        // Texture derivation disabled: no atlas read, use the soft warm default.
        if (!ColorLightFeature.deriveColorFromTexture()) {
            return TORCH_WARM;
        }
        // Recover the source's emitted colour from its lit texture layer, else the
        // soft warm default.
        float[] fromTexture = fromTexture(state);
        if (fromTexture != null) return fromTexture;
        return TORCH_WARM;
    }

    /**
     * Resolves a named texture to its averaged colour, or {@code null} when the id is
     * missing, doesn't resolve to a loaded sprite, or is the missing-texture sprite,
     * so the definition path falls through to the normal path instead of recolouring
     * to white.
     */
    @Nullable
    private static float[] fromNamedTexture(@Nullable ResourceLocation id) {
        if (id == null) return null;
        try {
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite = Minecraft.getInstance()
                    .getTextureAtlas(net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS)
                    .apply(id);
            // The atlas returns the missing-texture sprite when unloaded; treat that as
            // "not found" rather than recolouring to white.
            if (sprite == null || missing(sprite)) return null;
            return average(List.of(sprite));
        } catch (Throwable ignored) {
            // Any failure yields null, so the caller continues down the priority list.
            return null;
        }
    }

    /**
     * Scales a colour so its brightest channel is {@code 1}; a black colour maps to
     * {@link #WHITE}.
     */
    static float[] normalized(float r, float g, float b) {
        float max = Math.max(r, Math.max(g, b));
        if (max <= 0f) return WHITE;
        // For example, (0.5, 0.25, 0) becomes (1, 0.5, 0). Black returns the shared WHITE array.
        return new float[]{r / max, g / max, b / max};
    }

    /**
     * Mines {@code state}'s baked model for its lit texture layer and averages
     * that layer's pixels, using the particle texture when no separable layer
     * exists. Returns {@code null} when there is no model or particle, or the
     * pixels are unreadable or fully transparent — the caller then falls back.
     * Returns {@link #WHITE} when the particle is the missing texture or the
     * pixels average to greyscale.
     */
    private static float[] fromTexture(BlockState state) {
        try {
            BlockModelShaper shaper = Minecraft.getInstance().getBlockRenderer().getBlockModelShaper();
            BakedModel model = shaper.getBlockModel(state);
            if (model == null) return null;
            List<net.minecraft.client.renderer.texture.TextureAtlasSprite> lit = litSprites(shaper, model, state);
            if (lit.isEmpty()) {
                // No separable lit layer: the particle texture is the best
                // single signal the model exposes.
                net.minecraft.client.renderer.texture.TextureAtlasSprite particle = model.getParticleIcon(ModelData.EMPTY);
                if (particle == null) return null;
                // A missing particle returns WHITE, not null, so TORCH_WARM is not reached.
                if (missing(particle)) return WHITE;
                lit = List.of(particle);
            }
            return average(lit);
        } catch (Throwable ignored) {
            // A baked model can be mid-swap during a resource reload; a null colour
            // trips the caller's fallback.
            return null;
        }
    }

    /**
     * The sprites carrying this source's lit layer: the sprites of {@code state}'s
     * model, minus those also in the model of the block's dimmest state
     * ({@link #dimmed}). Returns the empty list when there is no dimmer state or no
     * sprite — the caller then uses the particle texture.
     */
    private static List<net.minecraft.client.renderer.texture.TextureAtlasSprite> litSprites(
            BlockModelShaper shaper, BakedModel lit, BlockState state) {
        BlockState dim = dimmed(state);
        if (dim == null) return List.of();
        Set<net.minecraft.client.renderer.texture.TextureAtlasSprite> full = spritesOf(lit, state);
        if (full.isEmpty()) return List.of();
        // If every lit sprite also appears in the dim model, nothing remains and the caller uses
        // the particle texture.
        full.removeAll(spritesOf(shaper.getBlockModel(dim), dim));
        return List.copyOf(full);
    }

    /**
     * The dimmest variant of {@code state}'s own block: the {@code lit=false} state of
     * a furnace/redstone-lamp-style block when that lowers the emission, else the
     * result of repeatedly picking the property value that cuts emission most.
     * {@code null} when the block is not luminous or no property variant lowers its
     * emission.
     */
    @Nullable
    private static BlockState dimmed(BlockState state) {
        int base = BlockLight.intrinsicEmission(state);
        if (base <= 0) return null;
        if (state.hasProperty(BlockStateProperties.LIT)) {
            // LIT is tried first, and if turning it off lowers emission that state is used
            // directly.
            BlockState dark = state.setValue(BlockStateProperties.LIT, false);
            if (BlockLight.intrinsicEmission(dark) < base) return dark;
        }
        BlockState pick = null;
        int pickEmission = base;
        for (Property<?> property : state.getProperties()) {
            // Each candidate changes a single property of the original state, and properties are
            // never combined. The falling bar lets a later property win only if it goes darker
            // still.
            BlockState candidate = darkest(state, property, pickEmission);
            if (candidate == null) continue;
            pick = candidate;
            pickEmission = BlockLight.intrinsicEmission(candidate);
            if (pickEmission <= 0) break; // darkest possible — no property can go lower
        }
        return pick;
    }

    /**
     * The variant of {@code property} that lights {@code state}'s block least. A
     * candidate counts only when it stores a value other than the current one and
     * lowers the emission below {@code under}; the lowest such value wins,
     * {@code null} when no value cuts emission.
     */
    @Nullable
    private static <T extends Comparable<T>> BlockState darkest(BlockState state, Property<T> property, int under) {
        T current = state.getValue(property);
        BlockState pick = null;
        int pickEmission = under;
        for (T value : property.getPossibleValues()) {
            if (value.equals(current)) continue;
            BlockState candidate = state.setValue(property, value);
            int emission = BlockLight.intrinsicEmission(candidate);
            // The comparison is strict, so among equally dark values the first in
            // getPossibleValues order wins.
            if (emission < pickEmission) {
                pickEmission = emission;
                pick = candidate;
            }
        }
        return pick;
    }

    /** Every distinct sprite the model emits quads for, gathered deterministically. */
    private static Set<net.minecraft.client.renderer.texture.TextureAtlasSprite> spritesOf(
            BakedModel model, BlockState state) {
        Set<net.minecraft.client.renderer.texture.TextureAtlasSprite> sprites = new LinkedHashSet<>();
        if (model == null) return sprites;
        // A fixed seed makes random or weighted models yield the same quads on every call.
        RandomSource random = RandomSource.create(QUAD_SEED);
        // Null (general) plus every face direction — small; dedupe via the set.
        collectSprites(model, state, null, random, sprites);
        for (Direction dir : Direction.values()) collectSprites(model, state, dir, random, sprites);
        return sprites;
    }

    private static void collectSprites(BakedModel model, BlockState state, @Nullable Direction dir,
                                       RandomSource random, Set<net.minecraft.client.renderer.texture.TextureAtlasSprite> out) {
        // Reseeding for each direction gives every face the same sequence a fresh query would see.
        random.setSeed(QUAD_SEED);
        for (BakedQuad quad : model.getQuads(state, dir, random, ModelData.EMPTY, null)) {
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite = quad.getSprite();
            if (sprite != null) out.add(sprite);
        }
    }

    private static boolean missing(net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
        return net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.getLocation()
                .equals(sprite.contents().name());
    }

    /**
     * Weighted average of the sprites' pixels — each pixel (alpha at least 16) is
     * weighted by its alpha and how far it sits from grey, summed in linear light,
     * then re-encoded to sRGB. A grey result maps to {@link #WHITE}; otherwise the
     * saturation is boosted and the colour is scaled to its brightest channel.
     * Returns {@code null} when no pixel contributed.
     */
    private static float[] average(List<net.minecraft.client.renderer.texture.TextureAtlasSprite> sprites) {
        double rs = 0, gs = 0, bs = 0, ws = 0;
        for (net.minecraft.client.renderer.texture.TextureAtlasSprite sprite : sprites) {
            if (missing(sprite)) continue;
            NativeImage image = sprite.contents().getOriginalImage();
            if (image == null) continue;
            int w = image.getWidth(), h = image.getHeight();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // getPixelRGBA packs bytes as ABGR, so red is the low byte and blue sits in
                    // bits 16–23.
                    int abgr = image.getPixelRGBA(x, y);
                    int a = (abgr >>> 24) & 0xFF;
                    // Pixels below alpha 16 are skipped, so near-transparent cutout edges don't
                    // count.
                    if (a < 16) continue;
                    int r = abgr & 0xFF, g = (abgr >>> 8) & 0xFF, b = (abgr >>> 16) & 0xFF;
                    int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
                    double chroma = (mx - mn) / 255.0;
                    // The 0.02 floor lets grey pixels count a little. For example, opaque pure red
                    // weighs 1.02, about 51 times an opaque grey at 0.02.
                    double weight = (a / 255.0) * (chroma + 0.02);
                    // Sums are taken in linear light so mixed texels blend as light does.
                    rs += LightColorMath.srgbToLinear(r / 255f) * weight;
                    gs += LightColorMath.srgbToLinear(g / 255f) * weight;
                    bs += LightColorMath.srgbToLinear(b / 255f) * weight;
                    ws += weight;
                }
            }
        }
        if (ws <= 0) return null;
        float lr = LightColorMath.linearToSrgb((float) (rs / ws));
        float lg = LightColorMath.linearToSrgb((float) (gs / ws));
        float lb = LightColorMath.linearToSrgb((float) (bs / ws));
        float max = Math.max(lr, Math.max(lg, lb));
        float min = Math.min(lr, Math.min(lg, lb));
        // This threshold is 5% of the sRGB range, about 13 of 255.
        if (max - min < GREY_CHROMA) return WHITE;
        // These are Rec. 709 luma weights, applied here to sRGB-encoded values.
        float luma = 0.2126f * lr + 0.7152f * lg + 0.0722f * lb;
        // For example, a channel of 0.8 with luma 0.5 gives 0.5 + 0.3 * 2.5 = 1.25, which clamps
        // to 1.
        lr = clamp01(luma + (lr - luma) * SATURATION_BOOST);
        lg = clamp01(luma + (lg - luma) * SATURATION_BOOST);
        lb = clamp01(luma + (lb - luma) * SATURATION_BOOST);
        // Scaled to its max channel (see method doc).
        float peak = Math.max(lr, Math.max(lg, lb));
        if (peak <= 0f) return null;
        // The result holds sRGB-encoded ratios to the peak, so the brightest channel is exactly 1.
        return new float[]{lr / peak, lg / peak, lb / peak};
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** Resets all cached colours — call after a resource reload. */
    public static void clear() {
        // Provider registrations are left in place.
        cache.clear();
        animated.clear();
    }
}
