package xyz.telleza.contraptionlights.sable;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.StatusNotices;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.lamb.LambBehaviorBridge;
import xyz.telleza.contraptionlights.light.BlockLight;
import xyz.telleza.contraptionlights.light.OffgridLight;
import xyz.telleza.contraptionlights.light.color.LightSourceColor;

/**
 * Client-side sub-level dynamic lighting, driven by Sable's real client sub-level containers.
 *
 * <p>Each sub-level owns one {@link SubLevelLightBehavior} (which is itself an Lamb dynamic light) and
 * one slot in {@link SubLevelEnclosures}. On each client tick the manager reconciles both against the
 * live sub-level set, rebuilding the enclosure whenever the plot bounds change and the light whenever
 * the plot bounds or a tracked emitter change. Gated on Lamb being present; the enclosure rebuild runs
 * whenever sub-level dynamic light *or* occlusion is on, so occlusion alone works too.
 */
public class SableSubLevelLightManager {
    private static final Map<UUID, SubLevelLightBehavior> behaviors = new HashMap<>();
    /**
     * Sub-levels whose first rescan succeeded; an id missing here gets a full read.
     */
    private static final Set<UUID> known = new HashSet<>();
    private static final Map<UUID, int[]> lastBounds = new HashMap<>();
    private static boolean disabled;
    /**
     * Occlusion state from the previous tick, used to detect the off-to-on switch.
     */
    private static boolean lastOcclusion;
    /**
     * Sub-level dynamic light state from the previous tick, used to detect the off-to-on switch.
     */
    private static boolean lastLights;

    public static void onClientTick(Level level) {
        if (disabled || !LambBehaviorBridge.isAvailable()) {
            return;
        }

        try {
            tick(level);
        } catch (Throwable t) {
            disabled = true;
            // Tears down behaviors and enclosures so nothing stale keeps rendering; reset re-arms
            // the manager.
            clear();
            ContraptionLights.LOGGER.error("Sable dynamic light integration disabled after an error", t);
            StatusNotices.error("Sub-level dynamic light hit an error and turned itself off. See the log for details.");
        }
    }

    private static void tick(Level level) {
        boolean lights = ContraptionLightsConfigs.client().isLambSubLevel();
        boolean occlusion = ContraptionLightsConfigs.client().isSubLevelOcclusion();
        boolean occlusionTurnedOn = occlusion && !lastOcclusion;
        boolean lightsTurnedOn = lights && !lastLights;
        // Updated before every early return below, so an off-to-on switch is seen on exactly one
        // tick.
        lastOcclusion = occlusion;
        lastLights = lights;

        if (!lights && !occlusion) {
            // Both off: drop every behavior and enclosure once.
            if (!behaviors.isEmpty() || !known.isEmpty()) {
                // The dirty tracker is left alone; the first-sight drop discards stale entries
                // later.
                clear();
            }
            return;
        }

        // Occlusion-only: tear down light behaviors once, but keep tracking plots for the enclosures.
        if (!lights && !behaviors.isEmpty()) {
            // known is kept for the enclosures; when lights return it is cleared below.
            clearBehaviors();
        }
        // Lights just came back: changes were discarded while they were off, so every sub-level
        // gets a full read.
        if (lightsTurnedOn) {
            known.clear();
        }

        if (!(level instanceof ClientLevel clientLevel)) {
            return;
        }

        ClientSubLevelContainer container = SubLevelContainer.getContainer(clientLevel);
        if (container == null) {
            return;
        }

        Set<UUID> present = new HashSet<>();

        for (ClientSubLevel subLevel : container.getAllSubLevels()) {
            UUID id = subLevel.getUniqueId();
            // Added before the readiness check, so a sub-level that is briefly not ready keeps its
            // behavior and tracking.
            present.add(id);

            LevelPlot plot = subLevel.getPlot();
            if (!SubLevelPlotScan.isReady(plot)) {
                continue;
            }

            // A plot chunk loaded after the last scan, which skipped it: treat it as a first sight.
            if (SableDirtyTracker.drainReload(id)) {
                known.remove(id);
            }

            // First sight always needs a scan; otherwise only rescan when the plot bounds changed,
            // which means blocks were added/removed/replaced and the light and enclosures are stale.
            if (!known.contains(id)) {
                // First sight: full read, covers every pending change.
                SableDirtyTracker.drop(id);
                // On a failed scan the id stays unknown and is retried next tick.
                if (rescan(id, subLevel, plot, lights, occlusion)) {
                    known.add(id);
                    // Records the bounds so the next tick doesn't see a change and scan again.
                    boundsChanged(id, plot);
                }
                continue;
            }

            if (boundsChanged(id, plot)) {
                // Drop rather than drain: the rescan reads the whole plot, so pending changes are
                // already covered.
                SableDirtyTracker.drop(id);
                rescan(id, subLevel, plot, lights, occlusion);
                continue;
            }

            // Just turned enclosure occlusion on: rebuild before applying this tick's changed blocks.
            if (occlusionTurnedOn) {
                SubLevelEnclosures.rebuild(id, subLevel, plot);
            }

            // Draining removes the set, so each change is applied once.
            Set<Long> changedPositions = SableDirtyTracker.drain(id);
            if (changedPositions == null || changedPositions.isEmpty()) {
                continue;
            }

            // Barrier blocks changed -> rebuild the enclosures.
            if (occlusion && SubLevelEnclosures.barriersChanged(id, subLevel, changedPositions)) {
                SubLevelEnclosures.rebuild(id, subLevel, plot);
            }

            if (lights) {
                // Changes were drained regardless, so with lights off they are discarded, not kept
                // for later.
                applyIncremental(id, subLevel, changedPositions);
            }
        }

        known.removeIf(id -> !present.contains(id));
        lastBounds.keySet().retainAll(present);
        SableDirtyTracker.retainOnly(present);
        SubLevelEnclosures.retainOnly(present);

        behaviors.entrySet().removeIf(entry -> {
            if (!present.contains(entry.getKey())) {
                entry.getValue().markRemoved();
                LambBehaviorBridge.remove(entry.getValue());
                return true;
            }
            return false;
        });

        if (occlusion) {
            // Published every tick occlusion is on, after departed sub-levels have been dropped
            // from the enclosures.
            SubLevelEnclosures.publish(container.getAllSubLevels());
        } else {
            SubLevelEnclosures.clear();
        }
    }

    /**
     * Returns true (and records the new bounds) when a sub-level's plot bounds differ from the last
     * recorded bounds, so the caller re-scans and keeps the light and enclosures in sync with the plot.
     * A call with no bounds recorded yet also returns true.
     */
    private static boolean boundsChanged(UUID id, LevelPlot plot) {
        var b = plot.getBoundingBox();
        int[] current = {b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()};
        // put records the new bounds and returns the old ones, so every call updates them even
        // when it returns false.
        int[] previous = lastBounds.put(id, current);

        return previous == null || !Arrays.equals(previous, current);
    }

    /**
     * Rebuilds a sub-level's enclosure (when occlusion is on) and, when lights are on, its dynamic light.
     * Returns false only when the plot scan failed.
     */
    private static boolean rescan(UUID id, ClientSubLevel subLevel, LevelPlot plot, boolean lights, boolean occlusion) {
        if (occlusion) {
            SubLevelEnclosures.rebuild(id, subLevel, plot);
        } else {
            // Occlusion off: drop any enclosure left from earlier.
            SubLevelEnclosures.remove(id);
        }

        if (!lights) {
            return true;
        }

        int[][] scan = SubLevelPlotScan.scan(subLevel, plot);
        if (scan == null) {
            // A failed scan removes the behavior but keeps the enclosure built above.
            remove(id);

            return false;
        }

        // Only the length of scan[0] is read to decide whether any light exists.
        boolean hasLights = scan[0].length > 0;
        SubLevelLightBehavior existing = behaviors.get(id);
        if (!hasLights) {
            remove(id);
        } else if (existing == null) {
            SubLevelLightBehavior behavior = new SubLevelLightBehavior(subLevel, scan);
            behaviors.put(id, behavior);
            LambBehaviorBridge.add(behavior);
        } else {
            existing.updateBlocks(scan);
        }

        return true;
    }

    /**
     * Applies a tick's changed blocks incrementally by re-reading each one's emission and colour. A
     * sub-level with no light yet gains one on its first lit block; one that loses its last light loses
     * its behavior. Enclosure changes are handled by the caller.
     */
    private static void applyIncremental(UUID id, ClientSubLevel subLevel, Set<Long> changedPositions) {
        Level level = subLevel.getLevel();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        List<SubLevelLightBehavior.LightChange> changes = new ArrayList<>(changedPositions.size());

        for (long packed : changedPositions) {
            int x = BlockPos.getX(packed);
            int y = BlockPos.getY(packed);
            int z = BlockPos.getZ(packed);
            // Each position is re-read now, so several changes to one block in a tick collapse
            // into its current state.
            BlockState state = level.getBlockState(cursor.set(x, y, z));
            int luminance = state.getLightEmission(level, cursor);
            // Colour is looked up only for lit blocks; dark ones carry hue 0.
            int hue = luminance > 0 ? LightSourceColor.sourceHue(level, cursor, state) : 0;
            // Where the block emits nothing, an off-grid cell there counts, as in the plot scan.
            BlockState cell = luminance > 0 ? null : OffgridLight.lightState(level, cursor);
            if (cell != null) {
                luminance = BlockLight.intrinsicEmission(cell);
                hue = LightSourceColor.sourceHue(cell);
            }
            changes.add(new SubLevelLightBehavior.LightChange(x, y, z, luminance, hue));
        }

        SubLevelLightBehavior existing = behaviors.get(id);
        if (existing == null) {
            SubLevelLightBehavior behavior = SubLevelLightBehavior.fromChanges(subLevel, changes);
            // A null result means no behavior is created this tick.
            if (behavior != null) {
                behaviors.put(id, behavior);
                LambBehaviorBridge.add(behavior);
            }
            return;
        }

        existing.applyChanges(changes);
        // A sub-level whose last light went dark drops its behavior; a later lit change creates a
        // new one.
        if (existing.trackedCount() == 0) {
            remove(id);
        }
    }

    private static void remove(UUID id) {
        SubLevelLightBehavior behavior = behaviors.remove(id);
        if (behavior != null) {
            behavior.markRemoved();
            LambBehaviorBridge.remove(behavior);
        }
        // Enclosures are managed by the sync code; cleared wholesale when occlusion toggles off.
    }

    /**
     * Removes every behavior (and dispatcher entry) but keeps enclosures/tracking — used when only
     * sub-level dynamic light is turned off while occlusion stays on. The next full read rebuilds.
     */
    private static void clearBehaviors() {
        for (SubLevelLightBehavior behavior : behaviors.values()) {
            behavior.markRemoved();
            LambBehaviorBridge.remove(behavior);
        }
        behaviors.clear();
    }

    /**
     * Full teardown: removes every behavior and all tracking/enclosure state.
     */
    private static void clear() {
        clearBehaviors();
        known.clear();
        lastBounds.clear();
        SubLevelEnclosures.clear();
    }

    /**
     * Re-arms the manager after a full teardown.
     */
    public static void reset() {
        disabled = false;
        lastOcclusion = false;
        clear();
        // Only reset clears the dirty tracker; clear keeps it because the first-sight drop
        // discards each entry anyway.
        SableDirtyTracker.clear();
    }
}
