/*
 * Looks up another mod's block-overlay "cell" classes by reflection so that cells carrying
 * light-emitting overlay block states can count as light sources. Method handles are resolved once
 * when the class loads, and every query method returns null or an empty list when they are
 * missing. Queries for one position, for a chunk band and for a contraption's carried cells all
 * reduce a cell's overlay list to its brightest emitting state. Light changes are passed on to the
 * sub-level refresh and the colored light refresh.
 */
package xyz.telleza.contraptionlights.light;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import xyz.telleza.contraptionlights.compat.SableCompat;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightRefresh;
import xyz.telleza.contraptionlights.sable.SubLevelLightRefresh;

/** Offgrid compat: a lit offgrid cell's light state is its brightest overlay. Reflective, so it only works while the
    offgrid classes are present. */
public final class OffgridLight {
    /**
     * Prefix for every class name resolved reflectively below, so a mismatch here makes find()
     * fail as a whole.
     */
    private static final String PACKAGE = "dev.tazer.offgrid.";
    /** Reach passed to the colored light refresh when a cell's light changes. */
    private static final int MAX_REACH = 15;
    /**
     * Resolved once during class initialization; when null, every query below short-circuits to
     * null or an empty list.
     */
    @Nullable
    private static final Handles HANDLES = Handles.find();

    /** An emitting offgrid cell: its packed position, its brightest overlay state, and that state's emission. */
    public record Emitter(long pos, BlockState state, int emission) {}

    /**
     * The first seven handles are required, while carrier and the last three are the optional
     * group for cells carried on assembled contraptions.
     */
    private record Handles(MethodHandle indexOf, MethodHandle cellAt, MethodHandle getChunk, MethodHandle cells,
        MethodHandle light, MethodHandle overlays, MethodHandle overlayState, @Nullable Class<?> carrier,
        @Nullable MethodHandle carried, @Nullable MethodHandle assembledOverlays, @Nullable MethodHandle assembledState) {
        /**
         * Any failure among the required lookups yields null, which disables the whole feature
         * rather than leaving it half working.
         */
        static @Nullable Handles find() {
            try {
                // Passing false to forName loads the classes without running their static
                // initializers, using this class's own loader.
                ClassLoader loader = OffgridLight.class.getClassLoader();
                Class<?> indexCls = Class.forName(PACKAGE + "world.OffgridIndex", false, loader);
                Class<?> chunkCls = Class.forName(PACKAGE + "world.OffgridChunk", false, loader);
                Class<?> cellCls = Class.forName(PACKAGE + "world.Cell", false, loader);
                Class<?> overlayCls = Class.forName(PACKAGE + "world.Overlay", false, loader);
                // A public lookup resolves only public members, so each target must be public in a
                // public class.
                MethodHandles.Lookup pub = MethodHandles.publicLookup();
                Class<?> carrier = null;
                MethodHandle carried = null, assembledOverlays = null, assembledState = null;
                // This group is optional: if any of it fails, carrier is nulled and carried()
                // returns null before the other two handles are used.
                try {
                    carrier = Class.forName(PACKAGE + "compat.create.CarriedCells", false, loader);
                    Class<?> acCls = Class.forName(PACKAGE + "world.AssembledCell", false, loader);
                    Class<?> carriedOverlay = Class.forName(PACKAGE + "world.AssembledCell$AssembledOverlay", false, loader);
                    carried = pub.findVirtual(carrier, "offgrid\u0024getCarriedCells", MethodType.methodType(Map.class));
                    assembledOverlays = pub.findVirtual(acCls, "overlays", MethodType.methodType(List.class));
                    assembledState = pub.findVirtual(carriedOverlay, "state", MethodType.methodType(BlockState.class));
                } catch (Throwable ignored) {
                    carrier = null;
                    carried = null;
                }
                // The required lookups come after the optional block, so a failure there still
                // reaches the outer catch and returns null.
                return new Handles(
                    pub.findStatic(indexCls, "of", MethodType.methodType(indexCls, BlockGetter.class)),
                    pub.findStatic(indexCls, "cellAt", MethodType.methodType(cellCls, BlockGetter.class, BlockPos.class)),
                    pub.findVirtual(indexCls, "getChunk", MethodType.methodType(chunkCls, long.class)),
                    pub.findVirtual(chunkCls, "getCells", MethodType.methodType(Long2ObjectMap.class)),
                    pub.findVirtual(cellCls, "light", MethodType.methodType(int.class)),
                    pub.findVirtual(cellCls, "overlays", MethodType.methodType(List.class)),
                    pub.findVirtual(overlayCls, "getState", MethodType.methodType(BlockState.class)),
                    carrier, carried, assembledOverlays, assembledState);
            } catch (Throwable ignored) {
                return null;
            }
        }

        public @Nullable Class<?> carrier() {
            return carrier;
        }

        public @Nullable MethodHandle carried() {
            return carried;
        }

        public @Nullable MethodHandle assembledOverlays() {
            return assembledOverlays;
        }

        public @Nullable MethodHandle assembledState() {
            return assembledState;
        }
    }

    private OffgridLight() {}

    public static boolean isPresent() {
        return HANDLES != null;
    }

    /** The overlay state a position is emitting for, or null when it emits nothing. */
    public static @Nullable BlockState lightState(BlockGetter level, BlockPos pos) {
        // Copied to a local so the null check and the invocations below use the same reference.
        Handles handles = HANDLES;
        if (handles == null) {
            return null;
        }
        try {
            Object cell = handles.cellAt.invoke(level, pos);
            // A cell with no positive light value is ignored even if it has overlays, so the
            // cell's own light value decides whether it emits.
            if (cell == null || (int) handles.light.invoke(cell) <= 0) {
                return null;
            }
            return brightest((List<?>) handles.overlays.invoke(cell), handles.overlayState);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Every emitting offgrid cell in a chunk's vertical band. */
    public static List<Emitter> emittersIn(BlockGetter level, int chunkX, int chunkZ, int minY, int maxY) {
        Handles handles = HANDLES;
        if (handles == null) {
            return List.of();
        }
        try {
            Object index = handles.indexOf.invoke(level);
            if (index == null) {
                return List.of();
            }
            // The index is keyed by the packed chunk position, so chunkX and chunkZ are chunk
            // coordinates, not block coordinates.
            Object offgridChunk = handles.getChunk.invoke(index, ChunkPos.asLong(chunkX, chunkZ));
            if (offgridChunk == null) {
                return List.of();
            }
            Long2ObjectMap<?> cells = (Long2ObjectMap<?>) handles.cells.invoke(offgridChunk);
            if (cells.isEmpty()) {
                return List.of();
            }
            List<Emitter> out = null;
            for (Long2ObjectMap.Entry<?> entry : cells.long2ObjectEntrySet()) {
                long packed = entry.getLongKey();
                // Cell keys are decoded as packed block positions, and the band is inclusive at
                // both ends: with minY 0 and maxY 15, cells at y 0 through 15 are kept.
                int y = BlockPos.getY(packed);
                if (y < minY || y > maxY || (int) handles.light.invoke(entry.getValue()) <= 0) {
                    continue;
                }
                BlockState state = brightest((List<?>) handles.overlays.invoke(entry.getValue()), handles.overlayState);
                // A cell whose light is positive can still have no overlay with positive intrinsic
                // emission, and it is then skipped.
                if (state == null) {
                    continue;
                }
                // The list is created only when the first emitter is found, so a chunk band with
                // no emitters allocates nothing.
                if (out == null) {
                    out = new ArrayList<>();
                }
                // Emission is recomputed from the chosen state, which matches the maximum that
                // brightest() selected.
                out.add(new Emitter(packed, state, BlockLight.intrinsicEmission(state)));
            }
            return out == null ? List.of() : out;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /** The brightest overlay state of a contraption's carried cell at a contraption-local position, or null. */
    public static @Nullable BlockState carried(Object contraption, BlockPos local) {
        Handles handles = HANDLES;
        // The isInstance check comes before any invocation, so contraptions of other types never
        // reach the reflective call.
        if (handles == null || handles.carrier == null || !handles.carrier.isInstance(contraption)) {
            return null;
        }
        try {
            Map<?, ?> carried = (Map<?, ?>) handles.carried.invoke(contraption);
            if (carried.isEmpty()) {
                return null;
            }
            // Lookup relies on BlockPos equality, so local must be in the same contraption-local
            // coordinates as the map's keys.
            Object assembled = carried.get(local);
            if (assembled == null) {
                return null;
            }
            return brightest((List<?>) handles.assembledOverlays.invoke(assembled), handles.assembledState);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** An offgrid cell's light changed: marks it for the Sable sub-level refresh and, on the client with colored light
        enabled, refreshes colored light around it. The position is made immutable first, since callers may pass a
        mutable one that is stored. */
    public static void cellLightChanged(Level level, BlockPos pos) {
        BlockPos immutable = pos.immutable();
        // The sub-level refresh is notified only when that integration is loaded, and it runs on
        // both client and server.
        if (SableCompat.isLoaded()) {
            SubLevelLightRefresh.markChanged(level, immutable);
        }
        // The colored light refresh runs only on the client, and only when that feature is
        // enabled.
        if (level.isClientSide() && ColorLightFeature.isEnabled()) {
            ColorLightRefresh.auxLightChanged(
                level, immutable, MAX_REACH);
        }
    }

    /**
     * Picks the overlay state with the highest intrinsic emission, and the first one wins on ties:
     * for emissions 7, 12 and 12 it returns the first 12.
     */
    private static @Nullable BlockState brightest(List<?> overlays, MethodHandle overlayState) throws Throwable {
        BlockState brightest = null;
        // Starting at 0 with a strict comparison means overlays that emit nothing are never
        // chosen, so an empty or all-dark list gives null.
        int max = 0;
        for (Object overlay : overlays) {
            BlockState state = (BlockState) overlayState.invoke(overlay);
            // A null state counts as zero emission and so can never become the result.
            int emission = state == null ? 0 : BlockLight.intrinsicEmission(state);
            if (emission > max) {
                max = emission;
                brightest = state;
            }
        }
        return brightest;
    }
}
