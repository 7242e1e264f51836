package xyz.telleza.contraptionlights.light.color;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.api.LightColorProvider;

/**
 * Registry for the developer-driven paths of {@link LightColorProvider}: a provider
 * bound to specific blocks ({@link #register(Block, LightColorProvider)}), and a
 * global one that sees every queried block
 * ({@link #register(LightColorProvider)}).
 *
 * <p><strong>Split from {@link LightSourceColor}.</strong> The provider interface is
 * public API, consulted from the level-aware {@code of(BlockGetter, BlockPos,
 * BlockState)} and the NBT-aware {@code of(BlockState, CompoundTag)} overloads.
 * When no providers are registered (the common case), {@link #any()} is a single
 * volatile read with zero impact on the resolver fast-path.
 *
 * <p><strong>Threading.</strong> {@link #color} is on the same per-vertex path as
 * the rest of the resolver. Queries run lock-free against snapshot arrays.
 * Registration is rare and guarded by a {@code synchronized}
 * writer + a {@link ConcurrentHashMap} for the per-block bucket map.
 * A provider that throws has its result dropped for that query and is
 * logged once so a buggy provider can't take the renderer down.
 */
public final class LightColorProviders {

    /**
     * A shared empty array keeps global non-null, so queries need no null check.
     */
    private static final LightColorProvider[] NONE = new LightColorProvider[0];

    /** Per-block providers, queried first, most recently registered first. */
    private static final Map<Block, LightColorProvider[]> byBlock = new ConcurrentHashMap<>();

    /** Providers that see every queried block, after the per-block ones lose. */
    private static volatile LightColorProvider[] global = NONE;

    /** {@code true} when at least one provider of any kind is registered. */
    private static volatile boolean any;

    /** Providers that have thrown once already (so we only log them once). */
    private static final Set<LightColorProvider> failed = ConcurrentHashMap.newKeySet();

    private LightColorProviders() {}

    /**
     * Registers {@code provider} to fire for queries on this specific block.
     * Thread-safe but contended registrations must happen before the renderer
     * starts querying for the read fast-path to stay lock-free.
     */
    public static synchronized void register(Block block, LightColorProvider provider) {
        // Null arguments are ignored silently.
        if (block == null || provider == null) return;
        LightColorProvider[] existing = byBlock.get(block);
        // This is copy-on-write: a reader iterating the old array never sees it change. Prepending
        // makes the newest registration answer first, and registering twice lists a provider
        // twice.
        byBlock.put(block, prepend(provider, existing == null ? NONE : existing));
        // This flag is only ever set, never cleared, because nothing unregisters.
        any = true;
    }

    /**
     * Registers {@code provider} to fire on <em>every</em> queried block, after
     * the per-block providers ({@link #register(Block, LightColorProvider)}).
     * Thread-safe but contended registrations should happen before the renderer
     * starts querying.
     */
    public static synchronized void register(LightColorProvider provider) {
        if (provider == null) return;
        // The volatile write publishes the fully built array.
        global = prepend(provider, global);
        any = true;
    }

    /** {@code true} when at least one provider is registered. */
    public static boolean any() {
        return any;
    }

    /**
     * Queries providers for an override of {@code state}'s colour. Tries per-block
     * providers first, then global ones; the first provider returning a real packed
     * RGB (anything but {@code -1}) wins and is unpacked. Each
     * colour is a Minecraft {@code 0xRRGGBB} int, unpacked into a normalised white
     * triple. Returns {@code null} when no provider has an opinion (or all threw).
     */
    @Nullable
    public static float[] color(BlockGetter level, BlockPos pos, BlockState state) {
        LightColorProvider[] specific = byBlock.get(state.getBlock());
        if (specific != null) {
            float[] result = query(specific, level, pos, state);
            if (result != null) return result;
        }
        // global is read once, so a concurrent registration cannot swap the array mid-query.
        LightColorProvider[] rest = global;
        return rest.length == 0 ? null : query(rest, level, pos, state);
    }

    /**
     * Queries providers for an override of {@code state}'s colour from its state and
     * block entity NBT alone (the no-level overload). Per-block providers
     * first, then global; the first real colour wins and is unpacked to a normalised
     * white triple. Returns {@code null} when no provider has an opinion (or all threw).
     */
    @Nullable
    public static float[] color(BlockState state, @Nullable CompoundTag nbt) {
        LightColorProvider[] specific = byBlock.get(state.getBlock());
        if (specific != null) {
            float[] result = query(specific, state, nbt);
            if (result != null) return result;
        }
        LightColorProvider[] rest = global;
        return rest.length == 0 ? null : query(rest, state, nbt);
    }

    /** The first real colour (unpacked to a white triple) from per-world providers, or {@code null}. */
    @Nullable
    private static float[] query(LightColorProvider[] providers, BlockGetter level, BlockPos pos, BlockState state) {
        for (LightColorProvider provider : providers) {
            int color;
            try {
                // Only the exact int -1 means "no opinion". Other values with high bits set are
                // accepted, and unpack discards the top byte.
                color = provider.lightColor(level, pos, state);
            } catch (Throwable t) {
                // The failing provider is skipped for this query only. It stays registered and is
                // called again on later queries.
                report(provider, t);
                continue;
            }
            if (color != -1) return unpack(color);
        }
        return null;
    }

    /** The first real colour (unpacked to a white triple) from state+NBT providers, or {@code null}. */
    @Nullable
    private static float[] query(LightColorProvider[] providers, BlockState state, @Nullable CompoundTag nbt) {
        for (LightColorProvider provider : providers) {
            int color;
            try {
                color = provider.lightColor(state, nbt);
            } catch (Throwable t) {
                report(provider, t);
                continue;
            }
            if (color != -1) return unpack(color);
        }
        return null;
    }

    /** Unpacks a Minecraft {@code 0xRRGGBB} colour into a normalised {@code float[3]}. */
    private static float[] unpack(int color) {
        // For example, 0xFF8000 gives (1, 0.502, 0). Black gives the shared WHITE array, so
        // callers must not write to the result.
        return LightSourceColor.normalized(
                ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f);
    }

    private static LightColorProvider[] prepend(LightColorProvider p, LightColorProvider[] rest) {
        LightColorProvider[] out = new LightColorProvider[rest.length + 1];
        out[0] = p;
        System.arraycopy(rest, 0, out, 1, rest.length);
        return out;
    }

    private static void report(LightColorProvider provider, Throwable t) {
        // add returns true only the first time, so each provider logs at most once. The set is
        // never cleared.
        if (failed.add(provider)) {
            ContraptionLights.LOGGER.warn(
                    "Light colour provider {} failed and will be ignored for this block",
                    provider.getClass().getName(), t);
        }
    }
}
