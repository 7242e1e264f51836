package xyz.telleza.contraptionlights.veil;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import xyz.telleza.contraptionlights.compat.CreateCompat;
import xyz.telleza.contraptionlights.compat.SableCompat;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.lamb.ContraptionLightTracker;
import xyz.telleza.contraptionlights.light.WrappedBlockLight;
import xyz.telleza.contraptionlights.light.color.AnimatedLightColor;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.LightSourceColor;
import xyz.telleza.contraptionlights.veil.sublevel.SubLevelVeilLighting;
import xyz.telleza.contraptionlights.veil.world.WorldVeilLighting;

public class VeilLightManager {
    /**
     * Squared block distance. 3 covers face (1), edge (2) and corner (1+1+1) neighbours, that is
     * all 26 surrounding blocks.
     */
    private static final int CROWD_DISTANCE_SQ = 3;

    /** Above this many lights the quadratic crowd count is skipped. */
    private static final int MAX_CROWD_LIGHTS = 4096;

    /**
     * Local-space emitters plus their per-block crowd count, cached per contraption entity. The
     * count is contraption-local, so it is computed once at scan time.
     */
    private record LocalLights(List<BlockPos> positions, int[] luminance,
            float[][] color, int[] slot, int[] crowd) {
    }

    /**
     * Keyed by entity id. An entry goes when its entity is not seen in a tick, or on clear.
     */
    private static final Map<Integer, LocalLights> cache = new HashMap<>();
    /**
     * Whether Veil state may exist, so clear() runs only when there is something to drop.
     */
    private static boolean active;
    // Last-seen colour setting, so a toggle can drop every colour baked into the point lights.
    private static boolean coloured;
    private static int colourTuning;

    public static void onClientTick(Level level) {
        boolean wantColour = ColorLightFeature.isEnabled();
        int wantTuning = ColorLightFeature.tuningGeneration();
        if (wantColour != coloured || wantTuning != colourTuning) {
            // Colour is baked into each point light and each cached scan, so a change of the option or
            // its tuning drops them all and lets this tick re-emit under the new setting.
            coloured = wantColour;
            colourTuning = wantTuning;
            // The first tick with colour on differs from the initial false, but clears only if
            // already active.
            if (active) clear();
        }

        boolean veilContraption = ContraptionLightsConfigs.client().isVeilContraption();
        // The sub-level option only matters when Sable is installed.
        boolean veilSubLevel = ContraptionLightsConfigs.client().isVeilSubLevel() && SableCompat.isLoaded();
        boolean veilWorld = ContraptionLightsConfigs.client().isVeilWorldToStructure();
        // Config flags are checked first, and availability only if some path is wanted.
        boolean wantVeil = (veilContraption || veilSubLevel || veilWorld) && VeilDelegate.isAvailable();

        if (!wantVeil) {
            // Also drops point lights registered on an earlier tick, so switching the option off takes effect at once.
            if (active) clear();
            return;
        }

        if (!VeilDelegate.canRender()) {
            if (active) clear();
            return;
        }

        active = true;
        VeilDelegate.requestDeferredBuffers();
        float multiplier = ContraptionLightsConfigs.client().luminanceMultiplier.get().floatValue();

        // Every key emitted this tick. Lights not re-emitted are freed by retainOnly below.
        LongOpenHashSet keys = new LongOpenHashSet();
        VeilLightSink sink = (key, x, y, z, radius, brightness, r, g, b) -> {
            keys.add(key);
            VeilDelegate.set(key, x, y, z, radius, brightness, r, g, b);
        };

        if (veilContraption && CreateCompat.isLoaded()) {
            collectContraptions(sink, multiplier);
        } else {
            // Drop the scans so they're not retained while the option is off.
            cache.clear();
        }

        // Must run after collection. With the contraption path off, keys is empty and every
        // contraption light is freed.
        VeilDelegate.retainOnly(keys);

        // Sub-level lights keep their own cache, so they are handled independently of the contraption collection.
        if (veilSubLevel) SubLevelVeilLighting.onClientTick(level);
        else if (SableCompat.isLoaded()) SubLevelVeilLighting.clear();

        if (veilWorld) WorldVeilLighting.onClientTick(level);
        else WorldVeilLighting.clear();
    }

    public static void clear() {
        cache.clear();
        VeilDelegate.clear();
        if (SableCompat.isLoaded()) SubLevelVeilLighting.clear();
        WorldVeilLighting.clear();
        active = false;
    }

    private static void collectContraptions(VeilLightSink sink, float multiplier) {
        IntOpenHashSet present = new IntOpenHashSet();

        for (AbstractContraptionEntity entity : ContraptionLightTracker.getTrackedContraptions()) {
            // A dead entity is not added to present, so its scan is dropped at the end of the
            // pass.
            if (!entity.isAlive()) continue;

            present.add(entity.getId());
            LocalLights local = cache.get(entity.getId());
            if (local == null) {
                local = scan(entity);
                // A failed scan is not cached, so it is retried next tick.
                if (local == null) continue;
                cache.put(entity.getId(), local);
            }

            for (int i = 0; i < local.positions.size(); i++) {
                // The scan is in contraption-local space, so it stays valid while the entity
                // moves. Only this transform runs each tick.
                Vec3 world = entity.toGlobalVector(Vec3.atCenterOf(local.positions.get(i)), 1.0f);
                int luminance = local.luminance[i];
                int slot = local.slot[i];
                // An animated slot supplies the current hue; otherwise the cached per-block hue is used.
                float[] color = slot != 0 ? AnimatedLightColor.color(slot) : local.color[i];
                int crowd = local.crowd[i];
                // Entity id in the high bits, light index in the low 20. For example, id 5 and
                // light 3 give 5 << 20 | 3 = 5242883. Keys stay distinct while indices stay below
                // 1,048,576.
                long key = ((long) entity.getId() << 20) | i;
                // Radius follows luminance; brightness is shared among crowded neighbours.
                sink.add(key, world.x, world.y, world.z,
                        luminance + 1.0f,
                        (luminance / 15.0f) * multiplier / crowd,
                        color[0], color[1], color[2]);
            }
        }

        // Drops scans for entities that were not alive or no longer tracked this tick.
        cache.keySet().retainAll(present);
    }

    private static LocalLights scan(AbstractContraptionEntity entity) {
        Contraption contraption = entity.getContraption();
        if (contraption == null) return null;

        // Two passes: whether a light is sealed in cannot be known until all occluders have been seen.
        List<BlockPos> positions = new ArrayList<>();
        IntArrayList luminances = new IntArrayList();
        List<float[]> colors = new ArrayList<>();
        IntArrayList slots = new IntArrayList();
        LongOpenHashSet occluders = new LongOpenHashSet();
        contraption.getBlocks().forEach((pos, blockInfo) -> {
            BlockState state = blockInfo.state();
            BlockState lightState = WrappedBlockLight.lightState(state, blockInfo.nbt());
            int luminance = WrappedBlockLight.emission(lightState);
            if (luminance > 0) {
                positions.add(blockInfo.pos());
                luminances.add(luminance);
                int slot = LightSourceColor.animatedSlot(lightState);
                slots.add(slot);
                // Animated slots store white as a placeholder, since their hue is read fresh each
                // tick.
                colors.add(slot != 0
                        ? LightSourceColor.WHITE
                        : LightSourceColor.graded(LightSourceColor.of(lightState, blockInfo.nbt())));
            } else if (isOccluder(state)) {
                occluders.add(blockInfo.pos().asLong());
            }
        });

        // A light enclosed by occluders on all six faces is dropped.
        List<BlockPos> keptPos = new ArrayList<>();
        IntArrayList keptLum = new IntArrayList();
        List<float[]> keptColor = new ArrayList<>();
        IntArrayList keptSlot = new IntArrayList();
        for (int i = 0; i < positions.size(); i++) {
            BlockPos p = positions.get(i);
            // A sealed light is dropped from every list at once, keeping all arrays aligned by
            // index.
            if (sealedOnAllFaces(occluders, p)) continue;
            keptPos.add(p);
            keptLum.add(luminances.getInt(i));
            keptColor.add(colors.get(i));
            keptSlot.add(slots.getInt(i));
        }

        return new LocalLights(keptPos, keptLum.toIntArray(), keptColor.toArray(new float[0][]),
                keptSlot.toIntArray(), computeCrowd(keptPos));
    }

    /** Non-emitting, occluding blocks without fluid count as occluders. */
    private static boolean isOccluder(BlockState state) {
        return WrappedBlockLight.emission(state) == 0
                && state.canOcclude()
                && state.getFluidState().isEmpty();
    }

    /** Whether all six neighbours of the position are occluders. */
    private static boolean sealedOnAllFaces(LongOpenHashSet occluders, BlockPos p) {
        // Only the six face neighbours count; edges and corners are not checked.
        return occluders.contains(p.above().asLong()) && occluders.contains(p.below().asLong())
                && occluders.contains(p.north().asLong()) && occluders.contains(p.south().asLong())
                && occluders.contains(p.east().asLong()) && occluders.contains(p.west().asLong());
    }

    /**
     * Counts, for each light, the lights within {@link #CROWD_DISTANCE_SQ} of it (itself included),
     * so dense clusters can split their brightness.
     */
    private static int[] computeCrowd(List<BlockPos> positions) {
        int n = positions.size();
        int[] crowd = new int[n];
        // The count below is quadratic; past the limit every light counts alone.
        if (n > MAX_CROWD_LIGHTS) {
            Arrays.fill(crowd, 1);
            return crowd;
        }
        for (int i = 0; i < n; i++) {
            BlockPos a = positions.get(i);
            int count = 0;
            for (int j = 0; j < n; j++) {
                // For example, three lights in a row: the middle counts 3, and each end counts 2
                // because the far end is at distance 4.
                if (a.distSqr(positions.get(j)) <= CROWD_DISTANCE_SQ) count++;
            }
            // Each light matches itself at distance 0, and the max keeps the brightness divisor at
            // least 1.
            crowd[i] = Math.max(1, count);
        }
        return crowd;
    }
}
