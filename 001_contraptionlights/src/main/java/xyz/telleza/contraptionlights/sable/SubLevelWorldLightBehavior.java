package xyz.telleza.contraptionlights.sable;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.LayerLightEventListener;

import org.joml.Vector3d;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.lamb.ExternalBehaviorLights;
import xyz.telleza.contraptionlights.lamb.LambEngineBridge;
import xyz.telleza.contraptionlights.lamb.LdlEntityLightSources;
import xyz.telleza.contraptionlights.lamb.MovingLightBehavior;
import xyz.telleza.contraptionlights.light.LightSpace;
import xyz.telleza.contraptionlights.light.color.ColorLightEngine;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.DynamicLightColor;

/** Lamb dynamic-light provider for one sub-level: draws world/entity light found at the
 *  sub-level's world-space position onto the sub-level's own blocks so it reads as carried aboard. */
public class SubLevelWorldLightBehavior implements DynamicLightBehavior {

    /** Per-thread scratch reused across calls so {@link #lightAtPos} stays allocation-free. The
     *  result cache is cleared whenever the global {@link #generation} moves on. */
    private static final class Scratch {
        final Vector3d local = new Vector3d();
        final Vector3d world = new Vector3d();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /** Cache of the resolved brightness per plot block (NaN = not yet resolved). Cleared once
         *  per {@link #generation}. */
        final Long2DoubleOpenHashMap resolved = new Long2DoubleOpenHashMap();
        /** Hue parallel to {@link #resolved}, keyed by the same block (0 = white). */
        final Long2IntOpenHashMap resolvedHue = new Long2IntOpenHashMap();
        /** One-slot holder for the hue out-param. */
        final int[] hue = new int[1];
        /** {@link #generation} the maps above were built for; a stale value clears them before reuse. */
        long generation = -1L;
        /** Scratch for the ColorLights insert; created lazily on first use. */
        private ColorLightEngine.Scratch color;
        /**
         * NaN is the map's miss value, so a block cached with brightness 0.0 still counts as a hit
         * and is not sampled again.
         */
        Scratch() { resolved.defaultReturnValue(Double.NaN); }
        ColorLightEngine.Scratch color() {
            var c = color;
            if (c == null) c = color = ColorLightEngine.scratch();
            return c;
        }
    }

    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    /** Monotonic tick id bumped by {@link #newTick}, invalidating every thread's cache. */
    private static volatile long generation;
    /** Client block-light layer cached by {@link #newTick}, so {@link #worldBlockLight} does no
     *  per-call level lookup. */
    private static volatile LayerLightEventListener blockLight;

    /** Starts a new cache generation and refreshes the cached block-light layer of {@code level}. */
    static void newTick(Level level) {
        // The new value is what every thread compares its scratch generation against on its next
        // lookup.
        generation++;
        try {
            blockLight = level == null ? null
                    : level.getLightEngine().getLayerListener(LightLayer.BLOCK);
        } catch (Throwable ignored) {
            // Clearing the layer on failure makes worldBlockLight report 0 until a later tick
            // succeeds.
            blockLight = null;
        }
    }

    /** Falloff ratio passed to nearby structures' {@code lightAtPos}. */
    private static final double LAMB_FALLOFF_RATIO = 1.935483870967742;

    private final ClientSubLevel subLevel;
    private final UUID ownerId;
    /** Prebuilt self+sub-level-contraption exclusion, so sampling does no per-call allocation. */
    private final Object exclusion;
    /** Sub-level pose, published together with bounds and structures in {@code update}. */
    private volatile Pose3d pose;
    /** Plot-space block bounds as {minX, minY, minZ, maxX, maxY, maxZ}, or {@code null}. */
    private volatile int[] bounds;
    /** Nearby structures whose light is merged in, or {@code null} to sample the Lamb engine with
     *  this sub-level's own lights excluded. */
    private volatile MovingLightBehavior[] structures;

    private boolean removed;

    SubLevelWorldLightBehavior(ClientSubLevel subLevel, Pose3d pose, int[] bounds,
            MovingLightBehavior[] structures) {
        this.subLevel = subLevel;
        this.ownerId = subLevel.getUniqueId();
        this.pose = pose;
        this.bounds = bounds;
        this.structures = structures;
        // Built once per instance so lightAtPos allocates nothing when it excludes this
        // sub-level's own lights.
        this.exclusion = MovingLightBehavior.excludeSelfAndSubLevelContraptions(this.ownerId);
    }

    /** Publishes the pose, bounds, and nearby structures. */
    void update(Pose3d pose, int[] bounds, MovingLightBehavior[] structures) {
        this.pose = pose;
        this.bounds = bounds;
        this.structures = structures;
    }

    @Override
    public double lightAtPos(BlockPos pos, double falloffRatio) {
        // Each volatile field is read once, so the whole call works from one pose and one bounds
        // array.
        var b = bounds;
        var p = pose;
        if (b == null || p == null) return 0.0;
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        // Only report light within the bounds plus one block of slack.
        if (x < b[0] - 1 || x > b[3] + 1 || y < b[1] - 1 || y > b[4] + 1
                || z < b[2] - 1 || z > b[5] + 1) return 0.0;
        var scratch = SCRATCH.get();
        long genId = generation;
        // Each thread holds its own cache. The first lookup after newTick sees a different
        // generation and empties both maps, so results never carry over from one tick to the next.
        if (scratch.generation != genId) {
            scratch.generation = genId;
            scratch.resolved.clear();
            scratch.resolvedHue.clear();
        }
        long scratchKey = BlockPos.asLong(x, y, z);
        double cached = scratch.resolved.get(scratchKey);
        if (!Double.isNaN(cached)) {
            // Cache hit: re-offer this block's own cached brightness and hue.
            int cachedHue = scratch.resolvedHue.get(scratchKey);
            // A hue of 0 means white. Nothing is offered for it, which matches the miss path for
            // white samples.
            if (cachedHue != 0) DynamicLightColor.offer(scratch.color(), x, y, z, cached, cachedHue);
            return cached;
        }
        boolean coloured = ColorLightFeature.isEnabled();
        // When colour is disabled, hueOut stays null and the sampling helpers skip all hue work.
        int[] hueOut = coloured ? scratch.hue : null;
        if (hueOut != null) hueOut[0] = 0;
        var structs = structures;
        // Scope enclosure queries to the light space of this plot block for the whole sample.
        long previousSpace = LightSpace.beginQuery(SubLevelEnclosures.spaceOfPlot(ownerId, x, y, z));
        double clamped;
        try {
            if (structs != null) {
                // Sampling uses the centre of the plot block. Transforming the corner would let a
                // rotated pose floor into a neighbouring world block.
                double v = sampleWorldLight(p, x + 0.5, y + 0.5, z + 0.5, structs, ownerId,
                        scratch.local, scratch.world, scratch.pos, hueOut);
                clamped = Mth.clamp(v, 0.0, 15.0);
            } else {
                // Exclude the sub-level's own lights while the engine is sampled; the previous
                // exclusion is restored afterwards so nested samples don't leak it.
                Object previous = MovingLightBehavior.beginSelfExclusion(exclusion);
                try {
                    double v = sampleWorldLight(p, x + 0.5, y + 0.5, z + 0.5, null, ownerId,
                            scratch.local, scratch.world, scratch.pos, hueOut);
                    clamped = Mth.clamp(v, 0.0, 15.0);
                } finally {
                    MovingLightBehavior.endSelfExclusion(previous);
                }
            }
        } finally {
            LightSpace.endQuery(previousSpace);
        }
        // The clamped value is cached, so later hits return exactly what this first sample
        // returned, within [0, 15].
        scratch.resolved.put(scratchKey, clamped);
        if (coloured) { scratch.resolvedHue.put(scratchKey, hueOut[0]); DynamicLightColor.offer(scratch.color(), x, y, z, clamped, hueOut[0]); }
        return clamped;
    }

    /**
     * Samples world light at the plot point transformed into world space. If the block itself is
     * dark, falls back to the brightest face neighbour, and if those are dark too, to blocks two
     * steps out through non-opaque face neighbours.
     *
     * @param scratchLocal reusable plot-space sample vector; mutated in place
     * @param scratchWorld reusable world-space result vector; mutated in place
     * @param scratchPos reusable block position; mutated in place
     * @param hueOut one-slot holder written with the chosen sample's hue, or {@code null}
     */
    static double sampleWorldLight(Pose3d pose, double plotX, double plotY, double plotZ,
            MovingLightBehavior[] structures, UUID owner, Vector3d scratchLocal,
            Vector3d scratchWorld, BlockPos.MutableBlockPos scratchPos, int[] hueOut) {
        pose.transformPosition(scratchLocal.set(plotX, plotY, plotZ), scratchWorld);
        int wx = Mth.floor(scratchWorld.x);
        int wy = Mth.floor(scratchWorld.y);
        int wz = Mth.floor(scratchWorld.z);
        double center = worldLightAt(wx, wy, wz, structures, owner, scratchPos, hueOut);
        // Any lit centre wins outright. worldLightAt has already written its hue to hueOut.
        if (center > 0.0) return center;
        double best = 0.0;
        int bestHue = 0;
        for (int axis = 0; axis < 6; axis++) {
            double v = worldLightAt(wx + FACE_X[axis], wy + FACE_Y[axis], wz + FACE_Z[axis],
                    structures, owner, scratchPos, hueOut);
            if (v > best) {
                best = v;
                // Each later worldLightAt call overwrites hueOut[0], so the hue is copied at the
                // moment this sample becomes the brightest.
                bestHue = hueOut == null ? 0 : hueOut[0];
            }
        }
        if (best <= 0.0) {
            for (int axis = 0; axis < 6; axis++) {
                // A two-step sample is taken only when the face neighbour in between is not fully
                // opaque, so light is never pulled through a solid block.
                if (!opaqueAt(scratchPos.set(wx + FACE_X[axis], wy + FACE_Y[axis],
                        wz + FACE_Z[axis]))) {
                    double v = worldLightAt(wx + FACE_X[axis] * 2, wy + FACE_Y[axis] * 2,
                            wz + FACE_Z[axis] * 2, structures, owner, scratchPos, hueOut);
                    if (v > best) {
                        best = v;
                        bestHue = hueOut == null ? 0 : hueOut[0];
                    }
                }
            }
        }
        // This puts back the hue of the chosen sample, because the last probe may have left a
        // different one in hueOut.
        if (hueOut != null) hueOut[0] = bestHue;
        return best;
    }

    /** Six-neighbor offsets shared by {@link #sampleWorldLight} and {@link #sampleParts}. */
    private static final int[] FACE_X = {1, -1, 0, 0, 0, 0};
    private static final int[] FACE_Y = {0, 0, 1, -1, 0, 0};
    private static final int[] FACE_Z = {0, 0, 0, 0, 1, -1};

    /**
     * Part-keyed sibling of {@link #sampleWorldLight}: the same transform to world space, with the
     * static block light and the other (dynamic) light kept separate and packed as
     * {@code (staticPart << 8) | otherPart}. Neighbour fallbacks run only when {@code recover} is set.
     */
    static int sampleWorldLightParts(Pose3d pose, double plotX, double plotY, double plotZ,
            MovingLightBehavior[] structures, UUID owner, boolean recover, Vector3d scratchLocal,
            Vector3d scratchWorld, BlockPos.MutableBlockPos scratchPos) {
        pose.transformPosition(scratchLocal.set(plotX, plotY, plotZ), scratchWorld);
        int wx = Mth.floor(scratchWorld.x);
        int wy = Mth.floor(scratchWorld.y);
        int wz = Mth.floor(scratchWorld.z);
        // Scope enclosure queries to the plot block's light space for the whole merge.
        long previousSpace = LightSpace.beginQuery(
                SubLevelEnclosures.spaceOfPlot(owner, Mth.floor(plotX), Mth.floor(plotY),
                        Mth.floor(plotZ)));
        try {
            return sampleParts(wx, wy, wz, structures, owner, recover, scratchPos);
        } finally {
            LightSpace.endQuery(previousSpace);
        }
    }

    private static int sampleParts(int wx, int wy, int wz, MovingLightBehavior[] structures,
            UUID owner, boolean recover, BlockPos.MutableBlockPos scratchPos) {
        int best = worldLightPartsAt(wx, wy, wz, structures, owner, scratchPos);
        // Same fallbacks as sampleWorldLight, applied only when the caller asks for recovery.
        if (recover && !partsLit(best)) {
            for (int axis = 0; axis < 6; axis++) {
                best = brighter(best, worldLightPartsAt(wx + FACE_X[axis], wy + FACE_Y[axis],
                        wz + FACE_Z[axis], structures, owner, scratchPos));
            }
            // If any face neighbour is lit, the two-step probes are skipped, the same as in
            // sampleWorldLight.
            if (partsLit(best)) return best;
            for (int axis = 0; axis < 6; axis++) {
                if (!opaqueAt(scratchPos.set(wx + FACE_X[axis], wy + FACE_Y[axis],
                        wz + FACE_Z[axis]))) {
                    best = brighter(best, worldLightPartsAt(wx + FACE_X[axis] * 2,
                            wy + FACE_Y[axis] * 2, wz + FACE_Z[axis] * 2, structures, owner,
                            scratchPos));
                }
            }
        }
        return best;
    }

    /** The static-light component of a packed {@link #sampleParts} result, quantized to {@code [0, 15]}. */
    static int staticPart(int packed) { return packed >> 8; }
    /** The dynamic (Lamb + LDL + external) component of a packed {@link #sampleParts} result. */
    static int otherPart(int packed) { return packed & 0xFF; }

    private static boolean partsLit(int packed) { return staticPart(packed) != 0 || otherPart(packed) != 0; }

    /** The brighter of two part-keyed samples, judged by the larger of their two components. */
    private static int brighter(int a, int b) {
        // On a tie the first argument is kept, so earlier probes win over later ones of equal
        // brightness.
        return Math.max(staticPart(b), otherPart(b)) > Math.max(staticPart(a), otherPart(a)) ? b : a;
    }

    /**
     * Samples both light parts at one world-space block as packed {@code (staticPart << 8) |
     * otherPart}, each rounded and capped at 15. An opaque, unlit block yields 0.
     */
    private static int worldLightPartsAt(int wx, int wy, int wz, MovingLightBehavior[] structures,
            UUID owner, BlockPos.MutableBlockPos scratchPos) {
        scratchPos.set(wx, wy, wz);
        // Inside an enclosed light space the world's static light doesn't apply.
        boolean enclosed = LightSpace.isActive()
                && LightSpace.queryAt(wx, wy, wz) != 0L;
        double staticLight = enclosed ? 0.0 : worldBlockLight(scratchPos);
        // An opaque block with no static light returns 0 before any dynamic source is sampled.
        if (staticLight <= 0.0 && opaqueAt(scratchPos)) {
            return 0;
        }
        double other;
        if (structures == null) {
            // Inside an enclosed space the Lamb engine is not queried; only LDL entity light
            // counts there.
            other = enclosed ? LdlEntityLightSources.sampleAt(wx, wy, wz)
                    : LambEngineBridge.sampleAt(scratchPos);
        } else {
            other = LdlEntityLightSources.sampleAt(wx, wy, wz);
            for (var b : structures) {
                double s = b.lightAtPos(scratchPos, LAMB_FALLOFF_RATIO);
                if (s > other) other = s;
            }
            if (!enclosed && ExternalBehaviorLights.isSubLevelEnabled()) {
                double e = ExternalBehaviorLights.sampleAt(wx, wy, wz, scratchPos, owner);
                if (e > other) other = e;
            }
        }
        // Adding 0.5 before the int cast rounds to nearest for non-negative values. For example,
        // 6.5 becomes 7 and 14.7 becomes 15 after the cap.
        int staticQ = (int) Math.min(15.0, staticLight + 0.5);
        int otherQ = (int) Math.min(15.0, other + 0.5);
        return (staticQ << 8) | otherQ;
    }

    /** Merged brightness at one world-space block: static block light, LDL entity light, and either
     *  the Lamb engine (no structures) or each nearby structure's {@code lightAtPos} plus external
     *  providers. An opaque, unlit block yields 0. Writes the blended hue to {@code hueOut[0]} when
     *  given. */
    private static double worldLightAt(int wx, int wy, int wz, MovingLightBehavior[] structures,
            UUID owner, BlockPos.MutableBlockPos scratchPos, int[] hueOut) {
        scratchPos.set(wx, wy, wz);
        // Inside an enclosed light space the world's static light doesn't apply.
        boolean enclosed = LightSpace.isActive()
                && LightSpace.queryAt(wx, wy, wz) != 0L;
        double statics = enclosed ? 0.0 : worldBlockLight(scratchPos);
        if (statics <= 0.0 && opaqueAt(scratchPos)) {
            if (hueOut != null) hueOut[0] = 0;
            return 0.0;
        }
        double v;
        if (structures == null) {
            v = enclosed
                    ? LdlEntityLightSources.sampleAt(wx, wy, wz)
                    : Math.max(LambEngineBridge.sampleAt(scratchPos), statics);
        } else {
            v = Math.max(LdlEntityLightSources.sampleAt(wx, wy, wz), statics);
            for (var b : structures) v = Math.max(v, b.lightAtPos(scratchPos, LAMB_FALLOFF_RATIO));
            if (!enclosed && ExternalBehaviorLights.isSubLevelEnabled()) {
                v = Math.max(v, ExternalBehaviorLights.sampleAt(wx, wy, wz, scratchPos, owner));
            }
        }
        // The hue lookup takes the merged brightness truncated to an int. For example, 7.9 is
        // looked up as 7.
        if (hueOut != null) hueOut[0] = blendedHue(wx, wy, wz, (int) v);
        return v;
    }

    /**
     * Blended hue for the world-space block at the given light level, or {@code 0} (white) when the
     * client level is missing.
     */
    private static int blendedHue(int wx, int wy, int wz, int lightLevel) {
        var level = Minecraft.getInstance().level;
        return level == null ? 0 : ColorLightFeature.resolve(ColorLightFeature.hueAt(level, wx, wy, wz, lightLevel));
    }

    /**
     * Whether the client level reads the block at {@code pos} as fully opaque to light. A missing
     * client level or a failed read answers {@code false}.
     */
    private static boolean opaqueAt(BlockPos pos) {
        var level = Minecraft.getInstance().level;
        if (level == null) return false;
        try {
            // A light-block value of 15 or more counts as fully opaque. Partly blocking blocks
            // still let the fallbacks pass through them.
            return level.getBlockState(pos).getLightBlock(level, pos) >= 15;
        } catch (RuntimeException raced) {
            return false;
        }
    }

    private static double worldBlockLight(BlockPos pos) {
        var layer = blockLight;
        if (layer == null) return 0.0;
        try {
            return layer.getLightValue(pos);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    @Override
    public BoundingBox getBoundingBox() {
        var b = bounds;
        // Without bounds, a zero-size box at the origin is reported.
        if (b == null) return new BoundingBox(0, 0, 0, 0, 0, 0);
        // Bounds hold inclusive maxima while the box takes exclusive ones, so each max gains 1.
        // For example, minX 0 and maxX 3 give a box from 0 to 4, which spans 4 blocks.
        return new BoundingBox(b[0], b[1], b[2], b[3] + 1, b[4] + 1, b[5] + 1);
    }

    public boolean hasChanged() {
        // Always false, so this provider never reports itself changed.
        return false;
    }

    @Override
    public boolean isRemoved() {
        // Also drop if the "world -> sub-level" setting is switched off.
        return this.removed || this.subLevel.getLevel() != Minecraft.getInstance().level
                || !ContraptionLightsConfigs.client().isLambWorldToSubLevel();
    }

    /** Marks this behavior removed. */
    void markRemoved() {
        this.removed = true;
    }
}
