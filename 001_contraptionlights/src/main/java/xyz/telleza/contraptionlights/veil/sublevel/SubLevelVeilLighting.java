package xyz.telleza.contraptionlights.veil.sublevel;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.client.render.light.renderer.LightRenderHandle;
import foundry.veil.api.client.render.light.renderer.LightRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.light.WrappedBlockLight;
import xyz.telleza.contraptionlights.light.color.AnimatedLightColor;
import xyz.telleza.contraptionlights.light.color.LightSourceColor;
import xyz.telleza.contraptionlights.sable.SableDirtyTracker;
import xyz.telleza.contraptionlights.sable.SubLevelPlotScan;

/**
 * Keeps a {@link SubLevelPointLightData} light alive per light block of every Sable
 * sub-level, moving with the ship every frame (interpolated for smooth
 * motion), and rebuilding the plot's occupancy grid ({@link SubLevelOccluderAtlas})
 * so lights behind the ship's own blocks can be occluded.
 */
public final class SubLevelVeilLighting {
    /** Per-axis cap on the occupancy grid so a huge ship can't allocate a
     * huge buffer; larger plots fall back to the no-occlusion path. */
    private static final int MAX_GRID_AXIS = 96;
    /**
     * Caps the total cell count; 96 x 96 x 96 would be 884,736 cells, so this binds first on big
     * plots, while 96 x 96 x 32 = 294,912 still fits. It also keeps the int cast of the volume in
     * buildGrid in range.
     */
    private static final long MAX_GRID_VOLUME = 300000L;

    /** Squared distance (blocks) within which a light counts as part of the
     * same clump. */
    private static final int CROWD_DISTANCE_SQ = 3;
    /** Bound on per-plot light count for the O(n^2) clump pass; above it every
     * light keeps a crowd of 1. */
    private static final int MAX_CROWD_LIGHTS = 4096;

    /**
     * Per sub-level data. After a rescan, the light arrays and handles are parallel: index i of
     * lightX, lightY, lightZ, lightLum, lightColor, lightSlot, lightCrowd and handles all describe
     * the same light. The render loop is bounded by handles.size().
     */
    private static final class State {
        final List<LightRenderHandle<SubLevelPointLightData>> handles = new ArrayList<>();
        ClientSubLevel subLevel;
        int[] lightX;
        int[] lightY;
        int[] lightZ;
        int[] lightLum;
        /** Per-light source colour (from {@link LightSourceColor}), so the light
         * matches the block instead of defaulting to white. */
        float[][] lightColor;
        /** Animated-palette slot per light (0 = static), from
         * {@link AnimatedLightColor}; it overrides the captured colour at render
         * time. */
        int[] lightSlot;
        /** Per-light clump size: how many lights sit within {@link #CROWD_DISTANCE_SQ}
         * of it (itself included). Lights in a dense clump each contribute less
         * than one lit alone.
         * {@code null} reads as crowd 1. */
        int[] lightCrowd;
        /**
         * Plot-space block coordinates of grid cell (0,0,0). They are only updated when a scan
         * succeeds.
         */
        int minX, minY, minZ;
        /**
         * One byte per cell at x + y * sizeX + z * sizeX * sizeY, 0xFF for an occluder and 0
         * otherwise. It is null when the plot has no grid.
         */
        byte[] occupancy;
        int sizeX, sizeY, sizeZ;
        int solidCells;
        /** Atlas slot for this sub-level, or {@code -1} when it has no solid grid. */
        int atlasIndex = -1;
        /**
         * Six ints: min x, y, z, then max x, y, z of the plot box.
         */
        int[] lastBounds;
    }

    /**
     * Insertion order keeps atlas slot assignment stable across rebuilds.
     */
    private static final Map<UUID, State> states = new LinkedHashMap<>();

    private SubLevelVeilLighting() {}

    /** Diffs Sable sub-levels and their light blocks (and occupancy) once per tick. */
    public static void onClientTick(Level level) {
        if (!(level instanceof ClientLevel clientLevel)) {
            return;
        }
        // With no Veil renderer nothing is touched, and dirty marks stay undrained until it
        // appears.
        LightRenderer lightRenderer = lightRenderer();
        if (lightRenderer == null) {
            return;
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(clientLevel);
        // With no container every light and the atlas are released.
        if (container == null) {
            clear();
            return;
        }

        Set<UUID> present = new HashSet<>();
        boolean atlasDirty = false;
        for (ClientSubLevel subLevel : container.getAllSubLevels()) {
            UUID id = subLevel.getUniqueId();
            LevelPlot plot = subLevel.getPlot();
            // Sub-levels whose plot isn't ready can't be scanned; they are skipped
            // and, not being marked present, dropped below.
            if (!SubLevelPlotScan.isReady(plot)) {
                continue;
            }
            present.add(id);
            State state = states.computeIfAbsent(id, k -> new State());
            state.subLevel = subLevel;
            boolean boundsChanged = boundsChanged(state, plot);
            // Drain the dirty marks of every ready sub-level each tick.
            boolean editedInside = SableDirtyTracker.drainVeil(id);
            // Rescan only when the plot bounds changed, an edit landed in the plot,
            // or there is no scan yet.
            if (!boundsChanged && !editedInside && state.lightX != null) {
                continue;
            }
            rescan(subLevel, plot, state, level, lightRenderer);
            atlasDirty = true;
        }
        // Drops dirty tracking for sub-levels that are gone or not ready.
        SableDirtyTracker.retainOnlyVeil(present);

        Iterator<Map.Entry<UUID, State>> it = states.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, State> entry = it.next();
            if (!present.contains(entry.getKey())) {
                freeHandles(entry.getValue());
                it.remove();
                atlasDirty = true;
            }
        }
        // The atlas is rebuilt at most once per tick, however many plots were rescanned. Every
        // slot is reassigned.
        if (atlasDirty) {
            rebuildAtlas();
        }
    }

    // reusable scratch vectors, single-threaded (render thread)
    private static final Vector3d RENDER_SRC = new Vector3d();
    private static final Vector3d RENDER_DST = new Vector3d();

    /** Per-frame: moves each light to where the ship is at the render
     * partial tick, and updates the occluder atlas matrix to the same pose. */
    public static void updateForRender() {
        if (states.isEmpty()) {
            return;
        }
        float partialTick = Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(true);
        float multiplier = ContraptionLightsConfigs.client().luminanceMultiplier.get().floatValue();
        for (State state : states.values()) {
            if (state.subLevel == null || state.lightX == null) {
                continue;
            }
            // Interpolates from lastPose toward logicalPose: partialTick 0 gives the last pose, 1
            // gives the logical one.
            Pose3d pose = new Pose3d(state.subLevel.lastPose());
            Pose3dc target = state.subLevel.logicalPose();
            pose.position().lerp(target.position(), partialTick);
            pose.orientation().slerp(target.orientation(), partialTick);
            pose.rotationPoint().lerp(target.rotationPoint(), partialTick);
            pose.scale().lerp(target.scale(), partialTick);

            if (state.atlasIndex >= 0) {
                // world -> local grid coords, for the occlusion lookup
                Matrix4f worldToLocal = buildWorldToLocal(pose, state.minX, state.minY, state.minZ);
                SubLevelOccluderAtlas.setMatrix(state.atlasIndex, worldToLocal);
            }

            int count = state.handles.size();
            for (int i = 0; i < count; i++) {
                pose.transformPosition(
                        RENDER_SRC.set(state.lightX[i] + 0.5, state.lightY[i] + 0.5, state.lightZ[i] + 0.5),
                        RENDER_DST);
                int luminance = state.lightLum[i];
                // Animated palette first; else the captured colour, else white.
                int slot = state.lightSlot != null ? state.lightSlot[i] : 0;
                float[] color = slot != 0
                        ? AnimatedLightColor.color(slot)
                        : state.lightColor != null ? state.lightColor[i] : LightSourceColor.WHITE;
                // Each light of a clump carries only 1/crowd of its brightness.
                int crowd = state.lightCrowd != null ? state.lightCrowd[i] : 1;
                // For example, luminance 15 with multiplier 1 in a clump of 3 gives 1/3 brightness
                // each, so the clump sums to about one light.
                float brightness = (luminance / 15.0F) * multiplier / crowd;
                // Radius is luminance + 1 blocks, e.g. 15 gives 16.
                float radius = luminance + 1.0F;
                SubLevelPointLightData data = state.handles.get(i).getLightData();
                data.setPosition(RENDER_DST.x, RENDER_DST.y, RENDER_DST.z);
                data.setColor(color[0], color[1], color[2]);
                data.setRadius(radius);
                data.setBrightness(brightness);
            }
        }
    }

    /** Maps a world position to grid-local cell coordinates whose integer part is the cell. */
    private static Matrix4f buildWorldToLocal(Pose3dc pose, int minX, int minY, int minZ) {
        Vector3dc rp = pose.rotationPoint();
        // Maps grid-local p to world: plot point p + min, shifted by the rotation point, then
        // scaled, rotated and moved to the pose position. Built and inverted in double, then
        // narrowed to float.
        Matrix4d localToWorld = new Matrix4d()
                .translate(pose.position())
                .rotate(pose.orientation())
                .scale(pose.scale())
                .translate(-(rp.x() - minX), -(rp.y() - minY), -(rp.z() - minZ));
        return new Matrix4f().set(localToWorld.invert());
    }

    /** The (not interpolated) world position + radius of every tracked ship's grid. */
    public static void forEachStructureCenter(BiConsumer<Vec3, Double> consumer) {
        for (State state : states.values()) {
            if (state.subLevel == null || state.sizeX <= 0) {
                continue;
            }
            Pose3dc pose = state.subLevel.logicalPose();
            if (pose == null) {
                continue;
            }
            Vec3 center = pose.transformPosition(new Vec3(
                    state.minX + state.sizeX * 0.5,
                    state.minY + state.sizeY * 0.5,
                    state.minZ + state.sizeZ * 0.5));
            // Half the box diagonal, e.g. a 3 x 4 x 12 grid gives 0.5 * 13 = 6.5.
            double radius = 0.5 * Math.sqrt(
                    (double) state.sizeX * state.sizeX
                            + (double) state.sizeY * state.sizeY
                            + (double) state.sizeZ * state.sizeZ);
            consumer.accept(center, radius);
        }
    }

    /**
     * Also resets the occluder atlas and the colour cache.
     */
    public static void clear() {
        for (State state : states.values()) {
            freeHandles(state);
        }
        states.clear();
        SubLevelOccluderAtlas.clear();
        LightSourceColor.clear();
    }

    private static LightRenderer lightRenderer() {
        // Any failure reaching the renderer is treated as "no renderer".
        try {
            return VeilRenderSystem.renderer() == null
                    ? null
                    : VeilRenderSystem.renderer().getLightRenderer();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void rescan(
            ClientSubLevel subLevel,
            LevelPlot plot,
            State state,
            Level level,
            LightRenderer lightRenderer) {
        // Old handles are freed first; one new handle per surviving light is added at the end.
        freeHandles(state);

        int[][] scan = SubLevelPlotScan.scan(subLevel, plot);
        // A failed scan leaves empty arrays rather than null, so state.lightX != null stops a
        // rescan every tick. Null occupancy makes the next rebuild give this plot atlas slot -1.
        if (scan == null) {
            state.lightX = new int[0];
            state.lightY = new int[0];
            state.lightZ = new int[0];
            state.lightLum = new int[0];
            state.lightColor = new float[0][];
            state.lightSlot = new int[0];
            state.lightCrowd = new int[0];
            state.occupancy = null;
            state.sizeX = state.sizeY = state.sizeZ = 0;
            state.solidCells = 0;
            return;
        }
        // Scan rows: 0 = x, 1 = y, 2 = z, 3 = luminance, in plot coordinates.
        state.lightX = scan[0];
        state.lightY = scan[1];
        state.lightZ = scan[2];
        state.lightLum = scan[3];

        BoundingBox3ic bounds = plot.getBoundingBox();
        state.minX = bounds.minX();
        state.minY = bounds.minY();
        state.minZ = bounds.minZ();
        // Order matters: filtering needs the grid, and colours, crowd and handles are sized from
        // the filtered light arrays. The filter does not compact lightColor, lightSlot or
        // lightCrowd.
        buildGrid(state, level, bounds);
        filterEnclosedLights(state);

        // Capture each light block's source colour once per scan, so it's cached
        // rather than re-read every render frame.
        captureColors(state, level);

        // Cluster-size pass (skipped on very dense plots - see MAX_CROWD_LIGHTS).
        state.lightCrowd = computeCrowd(state.lightX, state.lightY, state.lightZ);

        for (int i = 0; i < state.lightX.length; i++) {
            state.handles.add(lightRenderer.addLight(new SubLevelPointLightData()));
        }
    }

    /** Captures each light block's source colour + animated-palette slot. The
     * raw state may be a wrapper; it is resolved to the light-emitting block
     * before looking up the animated slot. */
    private static void captureColors(State state, Level level) {
        int n = state.lightX.length;
        state.lightColor = new float[n][];
        state.lightSlot = new int[n];
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < n; i++) {
            cursor.set(state.lightX[i], state.lightY[i], state.lightZ[i]);
            BlockState raw = level.getBlockState(cursor);
            // The colour lookup gets the raw state, the slot lookup the resolved light state.
            BlockState lightState = WrappedBlockLight.lightState(level, cursor, raw);
            int slot = LightSourceColor.animatedSlot(lightState);
            state.lightSlot[i] = slot;
            // Animated lights get white here; the palette supplies the hue at render time.
            state.lightColor[i] = slot != 0
                    ? LightSourceColor.WHITE
                    : LightSourceColor.graded(LightSourceColor.of(level, cursor, raw));
        }
    }

    /**
     * Counts, per light, how many of the plot's lights sit within
     * {@link #CROWD_DISTANCE_SQ} (itself included). Brute-force O(n^2); skipped
     * above {@link #MAX_CROWD_LIGHTS}.
     */
    private static int[] computeCrowd(int[] x, int[] y, int[] z) {
        int n = x.length;
        int[] crowd = new int[n];
        // Above the cap every light gets crowd 1, i.e. full brightness.
        if (n > MAX_CROWD_LIGHTS) {
            Arrays.fill(crowd, 1);
            return crowd;
        }
        for (int i = 0; i < n; i++) {
            int count = 0;
            // j runs over i too, so count is at least 1. Squared distance <= 3 covers face, edge
            // and corner neighbours (the 3 x 3 x 3 cube, up to 27). Two adjacent lights get crowd
            // 2 each.
            for (int j = 0; j < n; j++) {
                int dx = x[i] - x[j];
                int dy = y[i] - y[j];
                int dz = z[i] - z[j];
                if (dx * dx + dy * dy + dz * dz <= CROWD_DISTANCE_SQ) {
                    count++;
                }
            }
            crowd[i] = Math.max(1, count);
        }
        return crowd;
    }

    /**
     * Drops lights with no outward path: a block enclosed by solid
     * occluder cells on all six faces can't shine anywhere. Any non-occluder
     * face cell keeps the light, and lights on the grid border are never dropped.
     */
    private static void filterEnclosedLights(State state) {
        // Without a grid or any solid cell nothing is dropped.
        if (state.occupancy == null || state.solidCells == 0) {
            return;
        }
        int n = state.lightX.length;
        int sizeX = state.sizeX;
        int sizeY = state.sizeY;
        int sizeZ = state.sizeZ;
        int sliceArea = sizeX * sizeY;
        int kept = 0;
        for (int i = 0; i < n; i++) {
            int lx = state.lightX[i] - state.minX;
            int ly = state.lightY[i] - state.minY;
            int lz = state.lightZ[i] - state.minZ;
            if (!sealedOnAllFaces(state.occupancy, sizeX, sizeY, sizeZ, sliceArea, lx, ly, lz)) {
                // Compacts kept lights to the front in their original order.
                state.lightX[kept] = state.lightX[i];
                state.lightY[kept] = state.lightY[i];
                state.lightZ[kept] = state.lightZ[i];
                state.lightLum[kept] = state.lightLum[i];
                kept++;
            }
        }
        // Skips the copies when nothing was dropped.
        if (kept == n) {
            return;
        }
        state.lightX = Arrays.copyOf(state.lightX, kept);
        state.lightY = Arrays.copyOf(state.lightY, kept);
        state.lightZ = Arrays.copyOf(state.lightZ, kept);
        state.lightLum = Arrays.copyOf(state.lightLum, kept);
    }

    private static boolean sealedOnAllFaces(
            byte[] occ, int sizeX, int sizeY, int sizeZ, int sliceArea, int lx, int ly, int lz) {
        // A light on the grid border has a face outside the grid, so it counts as exposed.
        if (lx <= 0 || ly <= 0 || lz <= 0 || lx >= sizeX - 1 || ly >= sizeY - 1 || lz >= sizeZ - 1) {
            return false;
        }
        return occ[(lx - 1) + ly * sizeX + lz * sliceArea] != 0
                && occ[(lx + 1) + ly * sizeX + lz * sliceArea] != 0
                && occ[lx + (ly - 1) * sizeX + lz * sliceArea] != 0
                && occ[lx + (ly + 1) * sizeX + lz * sliceArea] != 0
                && occ[lx + ly * sizeX + (lz - 1) * sliceArea] != 0
                && occ[lx + ly * sizeX + (lz + 1) * sliceArea] != 0;
    }

    private static void rebuildAtlas() {
        SubLevelOccluderAtlas.beginRebuild();
        for (State state : states.values()) {
            if (state.occupancy == null || state.solidCells <= 0) {
                state.atlasIndex = -1;
                continue;
            }
            state.atlasIndex = SubLevelOccluderAtlas.addSub(
                    state.occupancy, state.sizeX, state.sizeY, state.sizeZ);
        }
        SubLevelOccluderAtlas.finishRebuild();
    }

    private static void buildGrid(State state, Level level, BoundingBox3ic bounds) {
        // Bounds are inclusive: min 0, max 9 gives 10 cells.
        int sizeX = bounds.maxX() - bounds.minX() + 1;
        int sizeY = bounds.maxY() - bounds.minY() + 1;
        int sizeZ = bounds.maxZ() - bounds.minZ() + 1;
        // Computed in long so three large axes cannot overflow before the cap check.
        long volume = (long) sizeX * sizeY * sizeZ;
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0
                || sizeX > MAX_GRID_AXIS || sizeY > MAX_GRID_AXIS || sizeZ > MAX_GRID_AXIS
                || volume > MAX_GRID_VOLUME) {
            // Too large or empty: no grid, sizes 0, so the enclosure filter and occlusion are
            // skipped.
            state.occupancy = null;
            state.sizeX = state.sizeY = state.sizeZ = 0;
            state.solidCells = 0;
            return;
        }
        byte[] occupancy = new byte[(int) volume];
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int sliceArea = sizeX * sizeY;
        int solid = 0;
        // z outermost and x innermost matches the index layout, so writes run sequentially.
        for (int z = 0; z < sizeZ; z++) {
            for (int y = 0; y < sizeY; y++) {
                for (int x = 0; x < sizeX; x++) {
                    BlockState bs = level.getBlockState(cursor.set(
                            bounds.minX() + x, bounds.minY() + y, bounds.minZ() + z));
                    if (isOccluder(bs, level, cursor)) {
                        occupancy[x + y * sizeX + z * sliceArea] = (byte) 0xFF;
                        solid++;
                    }
                }
            }
        }
        state.occupancy = occupancy;
        state.sizeX = sizeX;
        state.sizeY = sizeY;
        state.sizeZ = sizeZ;
        state.solidCells = solid;
    }

    /** Conservative occluder test: emits no light, occludes, holds no fluid and
     * renders as a solid block. */
    private static boolean isOccluder(BlockState state, Level level, BlockPos pos) {
        // Emitting blocks are never occluders, so a light's own cell is never marked solid.
        return state.getLightEmission(level, pos) == 0
                && state.canOcclude()
                && state.getFluidState().isEmpty()
                && state.isSolidRender(level, pos);
    }

    /** True (and records the new bounds) when the plot's bounding box differs from the last one seen. */
    private static boolean boundsChanged(State state, LevelPlot plot) {
        BoundingBox3ic b = plot.getBoundingBox();
        int[] current = {b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()};
        int[] previous = state.lastBounds;
        // Stores the new bounds before comparing. The first call always reports a change.
        state.lastBounds = current;
        return previous == null || !Arrays.equals(previous, current);
    }

    private static void freeHandles(State state) {
        for (LightRenderHandle<SubLevelPointLightData> handle : state.handles) {
            handle.free();
        }
        // Cleared so the same handles are never freed twice.
        state.handles.clear();
    }
}
