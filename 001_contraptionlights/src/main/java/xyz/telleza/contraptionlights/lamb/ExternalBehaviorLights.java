package xyz.telleza.contraptionlights.lamb;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.light.LightSpace;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightPayload;
import xyz.telleza.contraptionlights.light.color.ColorLightRefresh;
import xyz.telleza.contraptionlights.light.color.LightColorDefinitions;
import xyz.telleza.contraptionlights.light.color.LightColorMath;
import xyz.telleza.contraptionlights.sable.SubLevelWorldLightBehavior;

/**
 * Mirrors LambDynamicLights' live deferred behavior sources into a published snapshot, so
 * structure lighting can sample those lights without touching the library's own collection.
 */
public final class ExternalBehaviorLights {

    // Falloff ratio passed to lightAtPos: 15 light levels over a 7.75-block reach.
    private static final double LAMB_FALLOFF_RATIO = 1.935483870967742;

    // Padding added around each behavior's bounding box: the 7.75-block reach, rounded up.
    private static final int BOX_PAD = (int) Math.ceil(7.75);

    /**
     * Set once binding has been tried to the end, whether it worked or not; sourcesField being
     * non-null is the real sign of success.
     */
    private static boolean bound;
    private static Object ldlInstance;
    private static Field sourcesField;
    private static Class<?> deferredSourceClass;
    private static MethodHandle behaviorGetter;

    // Immutable arrays of behaviors, capture boxes (startX, startY, startZ, endX, endY, endZ),
    // owners and hues. A single volatile reference swap keeps them consistent for readers
    // on other threads.
    private static final class Snapshot {
        static final Snapshot EMPTY = new Snapshot(new DynamicLightBehavior[0], new int[0], new UUID[0],
                new int[0], 0);
        final DynamicLightBehavior[] behaviors;
        final int[] boxes;
        final UUID[] owners;
        final int[] hues;
        final int count;

        Snapshot(DynamicLightBehavior[] behaviors, int[] boxes, UUID[] owners, int[] hues, int count) {
            this.behaviors = behaviors;
            this.boxes = boxes;
            this.owners = owners;
            this.hues = hues;
            this.count = count;
        }
    }

    /**
     * Readers copy this reference once and use only that copy, so a refresh swapping it mid-read
     * never mixes two generations.
     */
    private static volatile Snapshot snapshot = Snapshot.EMPTY;

    // Whether sub-level world-light behaviors are enabled.
    private static volatile boolean subLevelEnabled;

    // Whether contraption light behaviors are enabled.
    private static volatile boolean contraptionEnabled;

    /**
     * Scratch buffers reused by refresh only; boxes holds six ints per slot (8 slots, 48 ints),
     * and grow keeps all four in step.
     */
    private static DynamicLightBehavior[] scratchBehaviors = new DynamicLightBehavior[8];
    private static int[] scratchBoxes = new int[48];
    private static UUID[] scratchOwners = new UUID[8];
    private static int[] scratchHues = new int[8];
    private static final Map<Class<?>, Integer> hueCache = new ConcurrentHashMap<>();

    // Tuning generation {@link #hueCache} was last filled under; when it changes, the cache
    // is cleared at the next {@link #refresh}.
    private static int hueTuning = -1;

    private ExternalBehaviorLights() {}

    /**
     * Synchronized so concurrent first callers bind only once.
     */
    private static synchronized void bind() {
        if (bound) {
            return;
        }
        try {
            Class<?> ldl = Class.forName("dev.lambdaurora.lambdynlights.LambDynLights");
            Object instance = ldl.getMethod("get").invoke(null);
            // Returns without setting bound, so the next isAvailable call tries again once the
            // instance exists.
            if (instance == null) {
                return;
            }

            Field field = ldl.getDeclaredField("dynamicLightSources");
            field.setAccessible(true);

            deferredSourceClass = Class.forName("dev.lambdaurora.lambdynlights.engine.source.DeferredDynamicLightSource");
            behaviorGetter = MethodHandles.lookup().unreflect(deferredSourceClass.getMethod("behavior"));

            // Assigned only after every lookup succeeded, so a non-null sourcesField implies the
            // class and getter are set too.
            ldlInstance = instance;
            sourcesField = field;
            bound = true;
        } catch (Throwable t) {
            // Flip bound regardless so a missing-class error doesn't re-attempt.
            bound = true;
            ContraptionLights.LOGGER.warn("Could not bind to LambDynamicLights' behavior sources; external behavior lights will not reach structures", t);
        }
    }

    public static boolean isAvailable() {
        if (!bound) {
            bind();
        }
        return sourcesField != null;
    }

    public static void setSubLevelEnabled(boolean enabled) {
        subLevelEnabled = enabled;
    }

    public static boolean isSubLevelEnabled() {
        return subLevelEnabled;
    }

    public static void setContraptionEnabled(boolean enabled) {
        contraptionEnabled = enabled;
    }

    public static boolean isContraptionEnabled() {
        return contraptionEnabled;
    }

    // Rebuild the working set from LambDynamicLights' live behavior list. Calls
    // {@link DynamicLightBehavior#getBoundingBox} on every behavior.
    public static void refresh() {
        if (!isAvailable()) {
            return;
        }
        try {
            Object raw = sourcesField.get(ldlInstance);
            // Anything other than a Set leaves the previous snapshot in place.
            if (!(raw instanceof Set<?> sources)) {
                return;
            }

            boolean coloured = ColorLightFeature.isEnabled();
            if (coloured) {
                // Drop the hue cache when the colour tuning changed since the last refresh,
                // so every definition re-resolves at the new values below.
                int tuning = ColorLightFeature.tuningGeneration();
                if (tuning != hueTuning) {
                    hueTuning = tuning;
                    hueCache.clear();
                }
            }

            // Taken before the loop so hue changes are compared against the last published
            // snapshot, not one being built.
            Snapshot previous = snapshot;
            int n = 0;
            for (Object source : sources) {
                if (!deferredSourceClass.isInstance(source)) {
                    continue;
                }
                Object behaviorObj = behaviorGetter.invoke(source);
                if (!(behaviorObj instanceof DynamicLightBehavior behavior)) {
                    continue;
                }
                // Moving and sub-level world-light behaviors are handled elsewhere and excluded here.
                if (behavior instanceof MovingLightBehavior
                        || behavior instanceof SubLevelWorldLightBehavior
                        || behavior.isRemoved()) {
                    continue;
                }
                DynamicLightBehavior.BoundingBox box = behavior.getBoundingBox();
                // Empty or inverted boxes are dropped before padding, so they never get widened
                // into a capture region.
                if (box.endX() <= box.startX() || box.endY() <= box.startY()
                        || box.endZ() <= box.startZ()) {
                    continue;
                }
                if (n == scratchBehaviors.length) {
                    grow(n);
                }
                scratchBehaviors[n] = behavior;
                // Only beam behaviors carry an owner; the rest stay null and are never matched by
                // sampleAt's exclusion.
                scratchOwners[n] = behavior instanceof StructureBeamLightBehavior beam ? beam.owner() : null;
                // Owned behaviors get hue 0, so accumulate skips them and they only count through
                // sampleAt.
                scratchHues[n] = coloured && scratchOwners[n] == null ? hueOf(behavior) : 0;
                // Six ints per slot: slot 2 uses indices 12 to 17.
                int b = n * 6;
                // Start is inclusive and end exclusive; with BOX_PAD 8, an X span of 10..12
                // becomes 2..20.
                scratchBoxes[b]     = box.startX() - BOX_PAD;
                scratchBoxes[b + 1] = box.startY() - BOX_PAD;
                scratchBoxes[b + 2] = box.startZ() - BOX_PAD;
                scratchBoxes[b + 3] = box.endX() + BOX_PAD;
                scratchBoxes[b + 4] = box.endY() + BOX_PAD;
                scratchBoxes[b + 5] = box.endZ() + BOX_PAD;
                // This light's hue changed since the last refresh: refresh the region around
                // its box so the old colour doesn't linger.
                if (coloured && scratchHues[n] != hueBefore(previous, behavior)) {
                    ColorLightRefresh.aroundBox(scratchBoxes[b], scratchBoxes[b + 1],
                            scratchBoxes[b + 2], scratchBoxes[b + 3],
                            scratchBoxes[b + 4], scratchBoxes[b + 5]);
                }
                n++;
            }

            // Published arrays are sized exactly and never written again; refresh only ever writes
            // the scratch copies.
            DynamicLightBehavior[] behaviors = new DynamicLightBehavior[n];
            int[] boxes = new int[n * 6];
            UUID[] owners = new UUID[n];
            int[] hues = new int[n];
            System.arraycopy(scratchBehaviors, 0, behaviors, 0, n);
            System.arraycopy(scratchBoxes, 0, boxes, 0, n * 6);
            System.arraycopy(scratchOwners, 0, owners, 0, n);
            System.arraycopy(scratchHues, 0, hues, 0, n);
            // Null scratch slots so a discarded behavior isn't pinned between refreshes.
            for (int i = 0; i < scratchBehaviors.length; i++) {
                scratchBehaviors[i] = null;
                scratchOwners[i] = null;
            }
            snapshot = new Snapshot(behaviors, boxes, owners, hues, n);
        } catch (Throwable ignored) {
            // Keep the last snapshot.
        }
    }

    // This source's hue from the previous snapshot — 0 when it wasn't in it or was uncoloured.
    private static int hueBefore(Snapshot previous, DynamicLightBehavior behavior) {
        // Matches by identity, so an equal but distinct behavior instance counts as new.
        for (int i = 0; i < previous.count; i++) {
            if (previous.behaviors[i] == behavior) {
                return previous.hues[i];
            }
        }
        return 0;
    }

    private static void grow(int atLeast) {
        // Doubles the capacity, e.g. 8 slots become 16 (96 box ints); atLeast + 1 guarantees room
        // for index atLeast.
        int size = Math.max(atLeast + 1, scratchBehaviors.length * 2);
        DynamicLightBehavior[] newBehaviors = new DynamicLightBehavior[size];
        int[] newBoxes = new int[size * 6];
        UUID[] newOwners = new UUID[size];
        int[] newHues = new int[size];
        System.arraycopy(scratchBehaviors, 0, newBehaviors, 0, scratchBehaviors.length);
        System.arraycopy(scratchBoxes, 0, newBoxes, 0, scratchBoxes.length);
        System.arraycopy(scratchOwners, 0, newOwners, 0, scratchOwners.length);
        System.arraycopy(scratchHues, 0, newHues, 0, scratchHues.length);
        scratchBehaviors = newBehaviors;
        scratchBoxes = newBoxes;
        scratchOwners = newOwners;
        scratchHues = newHues;
    }

    // Hue for this behavior from the colour definitions of its class, or 0 when it has none.
    // Cached per concrete behavior class.
    private static int hueOf(DynamicLightBehavior behavior) {
        Class<?> type = behavior.getClass();
        Integer cached = hueCache.get(type);
        if (cached != null) {
            return cached;
        }
        float[] color = LightColorDefinitions.resolveBehavior(type.getName());
        int hue = color == null ? 0 : ColorLightPayload.hueOf(color);
        // A 0 is cached too, so classes without a definition are not re-resolved on every refresh.
        hueCache.put(type, hue);
        return hue;
    }

    // Adds each coloured behavior's light at this cell into {@code out} at its hue, capped
    // at 15 per source. Skipped when LightSpace has a value at this cell.
    public static void accumulate(BlockPos.MutableBlockPos cursor, int wx, int wy, int wz, float[] out) {
        Snapshot s = snapshot;
        int count = s.count;
        if (count == 0) {
            return;
        }
        // Any LightSpace value at this cell suppresses all external coloured light here.
        if (LightSpace.isActive() && LightSpace.queryAt(wx, wy, wz) != 0L) {
            return;
        }
        int[] boxes = s.boxes;
        int[] hues = s.hues;
        DynamicLightBehavior[] behaviors = s.behaviors;
        for (int i = 0; i < count; i++) {
            int hue = hues[i];
            // Zero means either uncoloured or owned by a beam.
            if (hue == 0) {
                continue;
            }
            int b = i * 6;
            // Half-open test matching how the boxes are stored: start inclusive, end exclusive.
            if (wx < boxes[b] || wx >= boxes[b + 3]
                    || wy < boxes[b + 1] || wy >= boxes[b + 4]
                    || wz < boxes[b + 2] || wz >= boxes[b + 5]) {
                continue;
            }
            cursor.set(wx, wy, wz);
            try {
                double v = behaviors[i].lightAtPos(cursor, LAMB_FALLOFF_RATIO);
                if (v > 0) {
                    // The cap is per source; the sum across sources in out is not limited here.
                    LightColorMath.addHue(out, hue, Math.min(v, 15.0));
                }
            } catch (Throwable ignored) {
                // Behavior failed mid-call; skip it for this voxel.
            }
        }
    }

    // True when any captured external behavior's AABB could reach into the given
    // section. Conservative — matches against the captured (already-padded) box.
    public static boolean overlapsAny(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        Snapshot s = snapshot;
        int count = s.count;
        if (count == 0) {
            return false;
        }
        int[] boxes = s.boxes;
        for (int i = 0; i < count; i++) {
            int b = i * 6;
            // Box end is exclusive while the section max is inclusive, hence the mixed <= and >
            // comparisons.
            if (boxes[b]     <= maxX && boxes[b + 3] > minX
                    && boxes[b + 1] <= maxY && boxes[b + 4] > minY
                    && boxes[b + 2] <= maxZ && boxes[b + 5] > minZ) {
                return true;
            }
        }
        return false;
    }

    // Max light intensity across all behaviors at (wx, wy, wz), skipping those owned by
    // {@code excludeOwner}, clamped to 0..15.
    public static double sampleAt(int wx, int wy, int wz, BlockPos.MutableBlockPos pos, UUID excludeOwner) {
        Snapshot s = snapshot;
        int count = s.count;
        if (count == 0) {
            return 0;
        }
        int[] boxes = s.boxes;
        DynamicLightBehavior[] behaviors = s.behaviors;
        UUID[] owners = s.owners;
        double best = 0;
        for (int i = 0; i < count; i++) {
            int b = i * 6;
            if (wx < boxes[b] || wx >= boxes[b + 3]
                    || wy < boxes[b + 1] || wy >= boxes[b + 4]
                    || wz < boxes[b + 2] || wz >= boxes[b + 5]) {
                continue;
            }
            // Owners are null for non-beam behaviors, so those are never excluded.
            if (excludeOwner != null && excludeOwner.equals(owners[i])) {
                continue;
            }
            pos.set(wx, wy, wz);
            try {
                // Takes the strongest single source rather than a sum.
                double v = behaviors[i].lightAtPos(pos, LAMB_FALLOFF_RATIO);
                if (v > best) {
                    best = v;
                }
            } catch (Throwable ignored) {
                // skip; behavior may be mid-removal
            }
        }
        return Mth.clamp(best, 0, 15);
    }

    // Iterate the captured boxes and add every section they overlap into {@code out}.
    public static void collectLitSections(LongSet out) {
        Snapshot s = snapshot;
        int count = s.count;
        int[] boxes = s.boxes;
        for (int i = 0; i < count; i++) {
            int b = i * 6;
            int minSX = SectionPos.blockToSectionCoord(boxes[b]);
            int minSY = SectionPos.blockToSectionCoord(boxes[b + 1]);
            int minSZ = SectionPos.blockToSectionCoord(boxes[b + 2]);
            // The box end is exclusive, so the last covered block is end - 1; X span 2..20 maps to
            // sections 0 through 1.
            int maxSX = SectionPos.blockToSectionCoord(boxes[b + 3] - 1);
            int maxSY = SectionPos.blockToSectionCoord(boxes[b + 4] - 1);
            int maxSZ = SectionPos.blockToSectionCoord(boxes[b + 5] - 1);
            for (int sx = minSX; sx <= maxSX; sx++) {
                for (int sy = minSY; sy <= maxSY; sy++) {
                    for (int sz = minSZ; sz <= maxSZ; sz++) {
                        out.add(SectionPos.asLong(sx, sy, sz));
                    }
                }
            }
        }
    }

    /**
     * Binding state and scratch buffers are left as they are; only the published data and the
     * flags go back to defaults.
     */
    public static void reset() {
        snapshot = Snapshot.EMPTY;
        subLevelEnabled = false;
        contraptionEnabled = false;
        hueCache.clear();
        hueTuning = -1;
    }

}
