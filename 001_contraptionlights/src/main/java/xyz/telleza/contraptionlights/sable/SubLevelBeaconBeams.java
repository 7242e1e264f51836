/*
 * Each client tick, finds beacons inside every sub-level's plot and, for each beacon that
 * currently has beam sections, keeps a line light running from the top of the beacon block 48
 * blocks upward, mapped into world space by the sub-level's logical pose. All state is static and
 * shared: lights keyed by sub-level id and then by packed block position, a per-sub-level cache of
 * beacon positions refreshed every 40 counted ticks, and the tick of each scan. Lights are added
 * to and removed from the bridge as beacons appear, go dark or their sub-level leaves the
 * container. Any throwable turns the feature off until reset is called.
 */
package xyz.telleza.contraptionlights.sable;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.joml.Vector3d;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.StatusNotices;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.lamb.LambBehaviorBridge;
import xyz.telleza.contraptionlights.lamb.StructureBeamLightBehavior;

/**
 * Turns active beacon beams inside sub-level plots into {@link StructureBeamLightBehavior} line
 * lights, projected from plot space into world space with the sub-level's pose.
 */
public final class SubLevelBeaconBeams {

    /**
     * Beacon beam length above the beacon in blocks.
     */
    private static final double BEAM_LENGTH = 48.0D;

    /**
     * Passed both when a light is created and on every update, so a beam's brightness never
     * changes.
     */
    private static final int BEAM_LUMINANCE = 15;

    /**
     * Ticks between rescans of a sub-level's plot for beacons.
     */
    private static final int REDISCOVER_TICKS = 40;

    /**
     * Every light held here has been added to the bridge; each path that drops one (tick, dropAll,
     * clear) also calls markRemoved and LambBehaviorBridge.remove.
     */
    private static final Map<UUID, Map<Long, StructureBeamLightBehavior>> beams = new HashMap<>();
    /**
     * Cached result of the last discover per sub-level; lastDiscover holds the tickCounter value
     * at that scan.
     */
    private static final Map<UUID, long[]> beaconPositions = new HashMap<>();
    private static final Map<UUID, Long> lastDiscover = new HashMap<>();

    /**
     * Counts only ticks that reached a sub-level container; lastUpdate is wall-clock milliseconds
     * of the last beam move.
     */
    private static long tickCounter;
    private static long lastUpdate;

    private static boolean disabled;

    private SubLevelBeaconBeams() {
    }

    /**
     * Catches Throwable so a failing tick does not repeat every frame; clear runs before logging
     * so no lights stay registered with the bridge.
     */
    public static void onClientTick(Level level) {
        if (disabled || !LambBehaviorBridge.isAvailable()) {
            return;
        }
        try {
            tick(level);
        } catch (Throwable t) {
            disabled = true;
            clear();
            ContraptionLights.LOGGER.error("Sub-level beacon beam lighting disabled after an error", t);
            StatusNotices.error(
                    "Sub-level beacon beam lighting hit an error and turned itself off. See the log for details.");
        }
    }

    private static void tick(Level level) {
        if (!ContraptionLightsConfigs.client().isLambSubLevel()) {
            // Clearing only when lights exist avoids emptying the caches every tick while the
            // option stays off.
            if (!beams.isEmpty()) {
                clear();
            }
            return;
        }

        if (!(level instanceof ClientLevel clientLevel)) {
            return;
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(clientLevel);
        if (container == null) {
            return;
        }

        tickCounter++;

        // Existing beams are moved only as often as the configured world update interval allows.
        int delay = ContraptionLightsConfigs.client().getWorldUpdateInterval();
        long now = System.currentTimeMillis();
        // Example: delay 50 and lastUpdate 1000 gives false at now 1040 and true at 1050; a delay
        // of zero or less moves beams every tick.
        boolean moveBeams = delay <= 0 || now >= lastUpdate + delay;

        // Filled for every sub-level in the container, including ones skipped below, so their
        // lights and caches survive the pruning at the end.
        Set<UUID> present = new HashSet<>();
        Vector3d startWorld = new Vector3d();
        Vector3d endWorld = new Vector3d();
        Vector3d scratch = new Vector3d();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (ClientSubLevel subLevel : container.getAllSubLevels()) {
            UUID id = subLevel.getUniqueId();
            present.add(id);

            LevelPlot plot = subLevel.getPlot();
            // Lights of a sub-level whose plot is not ready are kept as they are, not dropped.
            if (!SubLevelPlotScan.isReady(plot)) {
                continue;
            }

            long[] positions = beaconPositionsFor(id, subLevel, plot);
            // An empty scan removes every light of this sub-level.
            if (positions.length == 0) {
                dropAll(id);
                continue;
            }

            Pose3dc pose = subLevel.logicalPose();
            Map<Long, StructureBeamLightBehavior> levelBeams = beams.computeIfAbsent(id, k -> new HashMap<>());
            Set<Long> activeNow = new HashSet<>();
            Level subLevelLevel = subLevel.getLevel();

            // Positions can be up to 40 ticks stale, so each is checked again through its block
            // entity.
            for (long packed : positions) {
                int bx = BlockPos.getX(packed);
                int by = BlockPos.getY(packed);
                int bz = BlockPos.getZ(packed);

                BlockEntity be = subLevelLevel.getBlockEntity(cursor.set(bx, by, bz));
                // A beacon with an empty beam section list counts as inactive, and its light is
                // dropped by the loop further down.
                if (!(be instanceof BeaconBlockEntity beacon) || beacon.getBeamSections().isEmpty()) {
                    continue;
                }
                activeNow.add(packed);

                StructureBeamLightBehavior beam = levelBeams.get(packed);
                if (beam == null) {
                    // Start is the top-face centre of the beacon; a beacon at plot (10, 64, -3)
                    // gives start (10.5, 65, -3.5) and end (10.5, 113, -3.5) before the pose
                    // transform. Copies are taken because startWorld and endWorld are reused.
                    project(pose, bx + 0.5D, by + 1.0D, bz + 0.5D, scratch, startWorld);
                    project(pose, bx + 0.5D, by + 1.0D + BEAM_LENGTH, bz + 0.5D, scratch, endWorld);
                    beam = new StructureBeamLightBehavior(id, new Vector3d(startWorld), new Vector3d(endWorld),
                            BEAM_LUMINANCE);
                    levelBeams.put(packed, beam);
                    LambBehaviorBridge.add(beam);
                } else if (moveBeams) {
                    project(pose, bx + 0.5D, by + 1.0D, bz + 0.5D, scratch, startWorld);
                    project(pose, bx + 0.5D, by + 1.0D + BEAM_LENGTH, bz + 0.5D, scratch, endWorld);
                    beam.update(
                            startWorld.x, startWorld.y, startWorld.z,
                            endWorld.x, endWorld.y, endWorld.z,
                            BEAM_LUMINANCE);
                }
            }

            // Drop beams whose beacon is gone or no longer emits a beam.
            Iterator<Map.Entry<Long, StructureBeamLightBehavior>> it =
                    levelBeams.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, StructureBeamLightBehavior> entry = it.next();
                if (!activeNow.contains(entry.getKey())) {
                    entry.getValue().markRemoved();
                    LambBehaviorBridge.remove(entry.getValue());
                    it.remove();
                }
            }
            // The inner map is removed when empty so beams only keys sub-levels that still hold
            // lights.
            if (levelBeams.isEmpty()) {
                beams.remove(id);
            }
        }

        if (moveBeams) {
            // Set after the loop so every sub-level in this tick follows the same move decision.
            lastUpdate = now;
        }

        // Sub-levels no longer in the container lose all their lights here.
        beams.keySet().removeIf(id -> {
            if (!present.contains(id)) {
                for (StructureBeamLightBehavior beam : beams.get(id).values()) {
                    beam.markRemoved();
                    LambBehaviorBridge.remove(beam);
                }
                return true;
            }
            return false;
        });
        // Caches for vanished sub-levels are pruned as well, or they would grow with every
        // sub-level ever seen.
        beaconPositions.keySet().retainAll(present);
        lastDiscover.keySet().retainAll(present);
    }

    private static void project(Pose3dc pose, double px, double py, double pz, Vector3d scratch, Vector3d out) {
        // The scratch vector avoids an allocation per call; out receives the world-space point.
        pose.transformPosition(scratch.set(px, py, pz), out);
    }

    private static long[] beaconPositionsFor(UUID id, ClientSubLevel subLevel, LevelPlot plot) {
        Long last = lastDiscover.get(id);
        long[] cached = beaconPositions.get(id);
        // Example: scanned at tick 100, the cache serves ticks 100 to 139 and tick 140 rescans. An
        // empty result is cached the same way.
        if (cached != null && last != null && tickCounter - last < REDISCOVER_TICKS) {
            return cached;
        }
        long[] found = discover(subLevel, plot);
        beaconPositions.put(id, found);
        lastDiscover.put(id, tickCounter);
        return found;
    }

    private static long[] discover(ClientSubLevel subLevel, LevelPlot plot) {
        BoundingBox3ic bounds = plot.getBoundingBox();
        int minX = bounds.minX();
        int minY = bounds.minY();
        int minZ = bounds.minZ();
        int maxX = bounds.maxX();
        int maxY = bounds.maxY();
        int maxZ = bounds.maxZ();

        // Scan the chunks covering the plot bounds and keep beacons inside the bounds.
        Level level = subLevel.getLevel();
        LongArrayList found = new LongArrayList();

        // Shifting by 4 gives chunk coordinates, rounding negative values down: minX -5 lies in
        // chunk -1.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                // Passing false means unloaded chunks are not loaded; anything that is not a
                // LevelChunk, null included, is skipped.
                ChunkAccess chunk = level.getChunk(cx, cz, ChunkStatus.FULL, false);
                if (!(chunk instanceof LevelChunk levelChunk)) {
                    continue;
                }
                for (Map.Entry<BlockPos, BlockEntity> entry
                        : levelChunk.getBlockEntities().entrySet()) {
                    if (!(entry.getValue() instanceof BeaconBlockEntity)) {
                        continue;
                    }
                    BlockPos pos = entry.getKey();
                    // The bounds are inclusive, so beacons sitting on the max faces are kept.
                    if (pos.getX() < minX || pos.getX() > maxX
                            || pos.getY() < minY || pos.getY() > maxY
                            || pos.getZ() < minZ || pos.getZ() > maxZ) {
                        continue;
                    }
                    found.add(pos.asLong());
                }
            }
        }

        return found.toLongArray();
    }

    private static void dropAll(UUID id) {
        // Only the lights are dropped; the position cache stays, so no rescan is forced.
        Map<Long, StructureBeamLightBehavior> levelBeams = beams.remove(id);
        if (levelBeams == null) {
            return;
        }
        for (StructureBeamLightBehavior beam : levelBeams.values()) {
            beam.markRemoved();
            LambBehaviorBridge.remove(beam);
        }
    }

    private static void clear() {
        // Removes every light from the bridge and empties all three maps; counters and the
        // disabled flag stay as they are.
        for (Map<Long, StructureBeamLightBehavior> levelBeams : beams.values()) {
            for (StructureBeamLightBehavior beam : levelBeams.values()) {
                beam.markRemoved();
                LambBehaviorBridge.remove(beam);
            }
        }
        beams.clear();
        beaconPositions.clear();
        lastDiscover.clear();
    }

    public static void reset() {
        // A fresh world gets another attempt even after an earlier error.
        disabled = false;
        clear();
        // Zeroing both counters makes the next tick move beams at once and rescan every sub-level.
        lastUpdate = 0L;
        tickCounter = 0L;
    }
}
