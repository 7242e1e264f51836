package xyz.telleza.contraptionlights.sable;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.index.SableTags;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.StatusNotices;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.lamb.ExternalBehaviorLights;
import xyz.telleza.contraptionlights.lamb.LambBehaviorBridge;
import xyz.telleza.contraptionlights.lamb.LambEngineBridge;
import xyz.telleza.contraptionlights.lamb.LdlEntityLightSources;
import xyz.telleza.contraptionlights.lamb.MovingLightBehavior;
import xyz.telleza.contraptionlights.lamb.SubLevelKineticRelight;
import xyz.telleza.contraptionlights.light.LightSpace;
import xyz.telleza.contraptionlights.light.color.ColorKineticRelight;

/**
 * Applies world-emitted dynamic light onto Sable sub-level blocks per section. A section is relit when its sampled
 * light signature changes.
 */
public class SableWorldToSubLightManager {

  /** Lattice density used to sample a section's world lighting. */
  private static final int LATTICE_STEPS = 3;

  /** Cap on sections scanned per sub-level from a bounding box; beyond this the sub-level gets no light. */
  private static final int MAX_SECTIONS = 8192;

  /** Block-space padding around a sub-level's bounds when gathering nearby structure lights. */
  private static final int STRUCTURE_MARGIN = 16;

  /**
   * Shared static scratch: these methods are not reentrant and rely on being called from one
   * thread.
   */
  private static final MovingLightBehavior[] EMPTY = new MovingLightBehavior[0];
  private static final java.util.List<MovingLightBehavior> GATHER_SCRATCH = new java.util.ArrayList<>();
  private static final Vector3d GATHER_SRC = new Vector3d();
  private static final Vector3d GATHER_DST = new Vector3d();

  private static final class SubState {
    SubLevelWorldLightBehavior behavior;

    /**
     * Packed section key -> light signature last handed to the relight.
     */
    final Long2LongMap sectionSignatures = new Long2LongOpenHashMap();

    /**
     * Sections that held lit geometry, kept after the light goes away so they can be explicitly repainted dark.
     */
    final LongOpenHashSet darkSections = new LongOpenHashSet();

    /**
     * The remaining updates for which darkSections are repainted before this state is dropped.
     */
    int darkHoldTicks;
  }

  private static final Map<UUID, SubState> states = new HashMap<>();
  private static boolean disabled;
  // Time of the last throttled update, in milliseconds.
  private static long lastUpdate;

  // Color generation seen on the previous update; a change relights every lit section.
  private static long lastColorGeneration;
  private static boolean recolored;
  private static final Set<UUID> PRESENT = new HashSet<>();
  private static final Long2LongOpenHashMap SIGNATURES = new Long2LongOpenHashMap();
  private static final Long2LongOpenHashMap CURRENT = new Long2LongOpenHashMap();
  private static final LongArrayList DARK_SECTION_KEYS = new LongArrayList();

  private static final Vector3d SAMPLE_LOCAL = new Vector3d();
  private static final Vector3d SAMPLE_WORLD = new Vector3d();
  private static final BlockPos.MutableBlockPos SAMPLE_POS = new BlockPos.MutableBlockPos();

  // The dirty keys handed to SubLevelKineticRelight this tick. A published non-empty set is handed over, so a fresh
  // set is allocated only then.
  private static LongOpenHashSet relightScratch = new LongOpenHashSet();

  private static final int DARK_HOLD_TICKS = 2;

  /**
   * Per client tick: relights Sable sub-levels from world light, and turns the integration off after an error.
   */
  public static void onClientTick(Level level) {
    if (disabled || !LambBehaviorBridge.isAvailable()) {
      return;
    }
    // Any Throwable, including an Error, turns the integration off until reset().
    try {
      tick(level);
    } catch (Throwable t) {
      disabled = true;
      clear();
      ContraptionLights.LOGGER.error("World-to-sub-level dynamic light integration disabled after an error", t);
      StatusNotices.error(
          "World light onto Sable sub-levels hit an error and turned itself off. See the log for details.");
    }
  }

  private static void tick(Level level) {
    // Start a new tick of the shared light sampling state.
    SubLevelWorldLightBehavior.newTick(level);
    boolean external = ContraptionLightsConfigs.client().isExternalToSubLevel();
    ExternalBehaviorLights.setSubLevelEnabled(external);
    if (!ContraptionLightsConfigs.client().isLambWorldToSubLevel() || !LambEngineBridge.isAvailable()) {
      // States and behaviors are cleared only once, but the handed-off relight is cleared on every
      // tick while the integration is off.
      if (!states.isEmpty()) {
        clear();
      }
      // Drop any sub-level lightmap relight handed off earlier once the integration is turned off.
      SubLevelKineticRelight.clear();
      return;
    }
    if (!(level instanceof ClientLevel clientLevel)) {
      return;
    }
    ClientSubLevelContainer container = SubLevelContainer.getContainer(clientLevel);
    if (container == null) {
      return;
    }

    // Throttle updates by the configured world update interval.
    int delay = ContraptionLightsConfigs.client().getWorldUpdateInterval();
    // A delay of 0 or less updates on every tick. reset() zeroes lastUpdate so the first update
    // after it runs immediately.
    if (delay > 0) {
      long now = System.currentTimeMillis();
      if (now < lastUpdate + delay) {
        return;
      }
      lastUpdate = now;
    }

    LdlEntityLightSources.refresh();

    // External light sources are refreshed only when they are shown on sub-levels.
    if (external) {
      ExternalBehaviorLights.refresh();
    }

    // A color generation change forces every lit section to be relit, even one whose own signature is unchanged.
    long colorGeneration = ColorKineticRelight.generation();
    // Read by processSubLevel for every sub-level processed in this tick.
    recolored = (colorGeneration != lastColorGeneration);
    lastColorGeneration = colorGeneration;

    // The presence set is reused across ticks: cleared here and refilled in place below.
    Set<UUID> present = PRESENT;
    present.clear();
    // Fill this tick's relight set, then publish it without a copy.
    LongOpenHashSet relightSections = relightScratch;
    relightSections.clear();
    for (ClientSubLevel subLevel : container.getAllSubLevels()) {
      UUID id = subLevel.getUniqueId();
      present.add(id);

      LevelPlot plot = subLevel.getPlot();
      SubLevelRenderData renderData = subLevel.getRenderData();
      // Sub-levels that are not ready are still recorded as present, so their state and light
      // survive until they are ready.
      if (!SubLevelPlotScan.isReady(plot) || renderData == null) {
        continue;
      }
      processSubLevel(id, subLevel, plot, renderData, relightSections);
    }

    // Hand the dirty sections to SubLevelKineticRelight. A published non-empty set now belongs to it, so the next
    // tick fills a fresh one.
    boolean handedOff = !relightSections.isEmpty();
    SubLevelKineticRelight.publish(relightSections);
    if (handedOff) {
      relightScratch = new LongOpenHashSet();
    }

    // Drop state (and the light) for sub-levels that are no longer present.
    states.entrySet().removeIf(entry -> {
      if (!present.contains(entry.getKey())) {
        removeBehavior(entry.getValue());
        return true;
      }
      return false;
    });
  }

  private static void processSubLevel(UUID id, ClientSubLevel subLevel, LevelPlot plot, SubLevelRenderData renderData,
      LongOpenHashSet relightOut) {
    BoundingBox3ic bounds = plot.getBoundingBox();
    int sMinX = bounds.minX() >> 4;
    int sMinY = bounds.minY() >> 4;
    int sMinZ = bounds.minZ() >> 4;
    int sMaxX = bounds.maxX() >> 4;
    int sMaxY = bounds.maxY() >> 4;
    int sMaxZ = bounds.maxZ() >> 4;
    // The long cast keeps the product from overflowing int. The >> 4 floors negative block
    // coordinates, so -1 maps to section -1, not 0. Inverted bounds give a count of 0 or less.
    long sectionCount = (long) (sMaxX - sMinX + 1) * (sMaxY - sMinY + 1) * (sMaxZ - sMinZ + 1);

    SubState state = states.get(id);
    // Out-of-range sub-levels lose their light and state at once, with no dark repaint.
    if (sectionCount <= 0 || sectionCount > MAX_SECTIONS) {
      if (state != null) {
        removeBehavior(state);
        states.remove(id);
      }
      return;
    }

    // Single-block sub-levels are sampled at their one block instead of per section.
    if (isSingleBlock(subLevel, bounds)) {
      processLooseBlock(id, subLevel, bounds, state, relightOut);
      return;
    }

    // One pose for the whole update, reused by every section's sample below.
    Pose3d pose = new Pose3d(subLevel.logicalPose());

    // Captured before the state is changed below, to tell a first lit update from later ones.
    boolean hadBehavior = state != null && state.behavior != null;
    Long2LongMap previous = state != null ? state.sectionSignatures : null;

    // Scan only sections Sable has compiled; an uncompiled section has no rendered geometry.
    Long2LongOpenHashMap current = CURRENT;
    current.clear();
    int litMinX = Integer.MAX_VALUE;
    int litMinY = Integer.MAX_VALUE;
    int litMinZ = Integer.MAX_VALUE;
    int litMaxX = Integer.MIN_VALUE;
    int litMaxY = Integer.MIN_VALUE;
    int litMaxZ = Integer.MIN_VALUE;

    Vector3d scratchLocal = SAMPLE_LOCAL;
    Vector3d scratchWorld = SAMPLE_WORLD;
    BlockPos.MutableBlockPos scratchPos = SAMPLE_POS;

    Object exclusion = MovingLightBehavior.excludeSelfAndSubLevelContraptions(id);
    boolean fast = LdlEntityLightSources.isAvailable();
    MovingLightBehavior[] structures = fast ? gatherStructures(pose, bounds, exclusion) : null;
    // Without LdlEntityLightSources, the exclusion is installed around sampling instead of being
    // applied to a gathered structure list. The finally block always restores the previous
    // exclusion.
    Object previousExclusion = fast ? null : MovingLightBehavior.beginSelfExclusion(exclusion);
    Long2LongOpenHashMap signatures = SIGNATURES;
    signatures.clear();
    LongArrayList darkSectionKeys = DARK_SECTION_KEYS;
    darkSectionKeys.clear();
    try {
      for (int sx = sMinX; sx <= sMaxX; sx++) {
        for (int sy = sMinY; sy <= sMaxY; sy++) {
          for (int sz = sMinZ; sz <= sMaxZ; sz++) {
            // A section that is lit but no longer compiled gets no signature here, so it is not
            // compared against its previous value.
            if (!renderData.isSectionCompiled(sx, sy, sz)) {
              // Not baked into a rendered mesh - nothing to relight.
              continue;
            }
            long key = SectionPos.asLong(sx, sy, sz);
            long signature = sampleSection(pose, bounds, id, sx, sy, sz,
                structures, false, scratchLocal, scratchWorld, scratchPos);
            signatures.put(key, signature);
            // Remember dark sections so they can be sampled again below.
            if (signature == 0L) {
              darkSectionKeys.add(key);
            }
          }
        }
      }
      // Once any section is lit, resample the dark ones with recovery enabled.
      if (signatures.size() > darkSectionKeys.size()) {
        for (long key : darkSectionKeys) {
          long signature = sampleSection(pose, bounds, id, SectionPos.x(key), SectionPos.y(key), SectionPos.z(key),
              structures, true, scratchLocal, scratchWorld, scratchPos);
          if (signature != 0L) {
            signatures.put(key, signature);
          }
        }
      }
    } finally {
      if (!fast) {
        MovingLightBehavior.endSelfExclusion(previousExclusion);
      }
    }

    // A color generation change relights every lit section; an enclosure whose light changed dirties and relights
    // all of its compiled sections.
    boolean anyChanged = recolored;
    LightSpace.Entry enclosure = SubLevelEnclosures.entryOf(id);
    // Only compiled sections inside the enclosure grid are dirtied and handed over.
    if (enclosure != null && SubLevelEnclosures.enclosedLightChanged(id,
        LdlEntityLightSources.signatureForSub(enclosure.id()))) {
      LightSpace.Grid grid = enclosure.grid();
      int gMinX = grid.originX() >> 4;
      // The grid end is inclusive (origin + size - 1), so a grid of 16 starting at 0 covers only
      // section 0.
      int gMaxX = (grid.originX() + grid.sizeX() - 1) >> 4;
      int gMinY = grid.originY() >> 4;
      int gMaxY = (grid.originY() + grid.sizeY() - 1) >> 4;
      int gMinZ = grid.originZ() >> 4;
      int gMaxZ = (grid.originZ() + grid.sizeZ() - 1) >> 4;
      for (int gx = gMinX; gx <= gMaxX; gx++) {
        for (int gy = gMinY; gy <= gMaxY; gy++) {
          for (int gz = gMinZ; gz <= gMaxZ; gz++) {
            if (renderData.isSectionCompiled(gx, gy, gz)) {
              anyChanged = true;
              renderData.setDirty(gx, gy, gz, false);
              relightOut.add(SectionPos.asLong(gx, gy, gz));
            }
          }
        }
      }
    }
    for (var entry : signatures.long2LongEntrySet()) {
      long key = entry.getLongKey();
      long signature = entry.getLongValue();
      // A section absent from the previous map counts as dark, so a newly lit section is always
      // treated as changed.
      long prev = previous != null ? previous.getOrDefault(key, 0L) : 0L;
      boolean changed = signature != prev;
      if (changed) {
        anyChanged = true;
        renderData.setDirty(SectionPos.x(key), SectionPos.y(key), SectionPos.z(key), false);
        // Hand the section over in the same tick.
        relightOut.add(key);
      }
      if (signature != 0L) {
        int sx = SectionPos.x(key);
        int sy = SectionPos.y(key);
        int sz = SectionPos.z(key);
        current.put(key, signature);
        litMinX = Math.min(litMinX, sx << 4);
        litMinY = Math.min(litMinY, sy << 4);
        litMinZ = Math.min(litMinZ, sz << 4);
        litMaxX = Math.max(litMaxX, (sx << 4) + 15);
        litMaxY = Math.max(litMaxY, (sy << 4) + 15);
        litMaxZ = Math.max(litMaxZ, (sz << 4) + 15);
      }
    }

    // When anything changed, relight every lit section that was not already handed over.
    if (anyChanged) {
      for (long key : current.keySet()) {
        // add() is true only for keys not already handed over this tick, so no section is marked
        // dirty twice.
        if (relightOut.add(key)) {
          renderData.setDirty(SectionPos.x(key), SectionPos.y(key), SectionPos.z(key), false);
        }
      }
    }

    boolean lit = !current.isEmpty();
    if (!lit) {
      if (state == null) {
        return;
      }
      if (state.behavior != null) {
        // Last update this sub-level was lit and now it is dark. Remove the moving source, but retain the old
        // section set long enough to repaint it dark.
        removeBehavior(state);
        state.darkSections.clear();
        // previous is non-null here because a behavior implies a state. It holds the sections
        // recorded by the last lit update, including the one that created the behavior.
        state.darkSections.addAll(previous.keySet());
        state.darkHoldTicks = DARK_HOLD_TICKS;
        state.sectionSignatures.clear();
        return;
      }
      // DARK_HOLD_TICKS = 2 gives two repaint updates after the lit-to-dark transition. The state
      // is removed on the second one, when the count reaches 0.
      if (state.darkHoldTicks > 0) {
        // Repeat the dirty request for a few updates so the sections converge back to dark.
        state.darkHoldTicks--;
        for (long key : state.darkSections) {
          renderData.setDirty(SectionPos.x(key), SectionPos.y(key), SectionPos.z(key), false);
          relightOut.add(key);
        }
      }
      // A state with no behavior and no hold left is dropped, so a dark sub-level keeps no entry.
      if (state.darkHoldTicks == 0) {
        states.remove(id);
      }
      return;
    }

    // Lit: create the behavior or update it with the lit bounds.
    if (state == null) {
      state = new SubState();
      states.put(id, state);
    }
    // Lighting up again cancels any pending dark repaint.
    state.darkHoldTicks = 0;
    state.darkSections.clear();
    int[] litBounds = { litMinX, litMinY, litMinZ, litMaxX, litMaxY, litMaxZ };
    if (state.behavior == null) {
      state.behavior = new SubLevelWorldLightBehavior(subLevel, pose, litBounds, structures);
      LambBehaviorBridge.add(state.behavior);
    } else {
      state.behavior.update(pose, litBounds, structures);
    }
    // hadBehavior was captured before the behavior was created, so it is false on the first lit
    // update.
    if (hadBehavior) {
      state.sectionSignatures.clear();
      state.sectionSignatures.putAll(current);
    } else {
      // A new behavior keeps its lit sections with -1, which no sampled signature equals, so the next update relights
      // them again and still repaints them when they go dark; later updates retain signatures to detect the actual
      // dark/lit transitions.
      state.sectionSignatures.clear();
      for (long key : current.keySet()) {
        state.sectionSignatures.put(key, -1L);
      }
    }
  }

  private static void processLooseBlock(UUID id, ClientSubLevel subLevel, BoundingBox3ic bounds,
      SubState state, LongOpenHashSet relightOut) {
    int bx = bounds.minX();
    int by = bounds.minY();
    int bz = bounds.minZ();
    long key = SectionPos.asLong(bx >> 4, by >> 4, bz >> 4);
    boolean hadBehavior = state != null && state.behavior != null;
    Pose3d pose = new Pose3d(subLevel.logicalPose());
    Object exclusion = MovingLightBehavior.excludeSelfAndSubLevelContraptions(id);
    boolean fast = LdlEntityLightSources.isAvailable();
    MovingLightBehavior[] structures = fast ? gatherStructures(pose, bounds, exclusion) : null;
    // Same exclusion handling as the per-section path: the gathered list when available, otherwise
    // a scoped self-exclusion.
    Object previousExclusion = fast ? null : MovingLightBehavior.beginSelfExclusion(exclusion);
    int parts;
    try {
      parts = SubLevelWorldLightBehavior.sampleWorldLightParts(pose,
          bx + 0.5, by + 0.5, bz + 0.5, structures, id, true,
          SAMPLE_LOCAL, SAMPLE_WORLD, SAMPLE_POS);
    } finally {
      if (!fast) {
        MovingLightBehavior.endSelfExclusion(previousExclusion);
      }
    }

    if (parts == 0) {
      if (state == null) {
        return;
      }
      if (hadBehavior) {
        // Remove the light and keep its section to repaint dark.
        removeBehavior(state);
        state.darkSections.clear();
        // The single block's section is also handed over immediately in this same update.
        state.darkSections.add(key);
        state.darkHoldTicks = DARK_HOLD_TICKS;
        state.sectionSignatures.clear();
        relightOut.add(key);
        return;
      }
      if (state.darkHoldTicks > 0) {
        state.darkHoldTicks--;
        // The held section is handed over again without being marked dirty.
        relightOut.addAll(state.darkSections);
      }
      if (state.darkHoldTicks == 0) {
        states.remove(id);
      }
      return;
    }

    if (state == null) {
      state = new SubState();
      states.put(id, state);
    }
    state.darkHoldTicks = 0;
    state.darkSections.clear();
    int[] litBounds = { bx, by, bz, bx, by, bz };
    if (state.behavior == null) {
      state.behavior = new SubLevelWorldLightBehavior(subLevel, pose, litBounds, structures);
      LambBehaviorBridge.add(state.behavior);
    } else {
      state.behavior.update(pose, litBounds, structures);
    }
    // The stored value is compared against the previous put. Long2LongMap.put returns 0 for an
    // absent key, so the first stored signature relights the section.
    long signature = parts + 1L;
    if (!hadBehavior) {
      // A new behavior keeps no signature, so the next update relights this block again, the same
      // as the per-section path.
      state.sectionSignatures.remove(key);
      relightOut.add(key);
    } else if (state.sectionSignatures.put(key, signature) != signature || recolored) {
      relightOut.add(key);
    }
  }

  /**
   * Whether the sub-level's plot is a single block that is not tagged to always render as a chunk.
   */
  private static boolean isSingleBlock(ClientSubLevel subLevel, BoundingBox3ic bounds) {
    // A block state lookup that throws makes the sub-level fall back to per-section sampling.
    if (bounds.minX() != bounds.maxX() || bounds.minY() != bounds.maxY() || bounds.minZ() != bounds.maxZ()) {
      return false;
    }
    try {
      BlockState state = subLevel.getLevel().getBlockState(
          new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()));
      return !state.is(SableTags.ALWAYS_CHUNK_RENDERING);
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * A signature of the world light within one section, {@code 0} if it is entirely dark. Samples a
   * LATTICE_STEPS^3 grid of points and sums each lit point's light parts weighted by its position in the section.
   */
  private static long sampleSection(Pose3d pose, BoundingBox3ic plotBounds, UUID originId,
      int sx, int sy, int sz, MovingLightBehavior[] structures, boolean includeNegative, Vector3d scratchLocal,
      Vector3d scratchWorld, BlockPos.MutableBlockPos scratchPos) {
    int baseX = sx << 4;
    int baseY = sy << 4;
    int baseZ = sz << 4;
    // Sample only the intersection of the section and the plot bounds.
    int minX = Math.max(baseX, plotBounds.minX());
    int maxX = Math.min(baseX + 15, plotBounds.maxX());
    int minY = Math.max(baseY, plotBounds.minY());
    int maxY = Math.min(baseY + 15, plotBounds.maxY());
    int minZ = Math.max(baseZ, plotBounds.minZ());
    int maxZ = Math.min(baseZ + 15, plotBounds.maxZ());
    if (maxX < minX || maxY < minY || maxZ < minZ) {
      return 0L;
    }
    long signature = 0L;
    boolean lit = false;
    for (int lx = 0; lx < LATTICE_STEPS; lx++) {
      int sampleX = lattice(minX, maxX, lx);
      for (int ly = 0; ly < LATTICE_STEPS; ly++) {
        int sampleY = lattice(minY, maxY, ly);
        for (int lz = 0; lz < LATTICE_STEPS; lz++) {
          int sampleZ = lattice(minZ, maxZ, lz);
          int parts = SubLevelWorldLightBehavior.sampleWorldLightParts(pose,
              sampleX + 0.5, sampleY + 0.5, sampleZ + 0.5, structures, originId, includeNegative,
              scratchLocal, scratchWorld, scratchPos);
          if (parts != 0) {
            lit = true;
            long coefficient = SubLevelWorldLightBehavior.staticPart(parts) * 31L
                + SubLevelWorldLightBehavior.otherPart(parts);
            // Offsets within a section run 0..15, so base 17 (17 and 17*17 = 289) gives each block
            // its own weight, and the leading 1 keeps offset (0,0,0) from weighting to zero. For
            // example, offset (15,15,15) gives 1 + 15 + 255 + 4335 = 4606.
            int localIndex = 1 + (sampleX - baseX) + (sampleY - baseY) * 17
                + (sampleZ - baseZ) * 289;
            signature += coefficient * localIndex;
          }
        }
      }
    }
    // The added 1 keeps a lit section's signature apart from 0, which callers read as entirely
    // dark.
    return lit ? signature + 1L : 0L;
  }

  /**
   * The {@code index}-th of {@link #LATTICE_STEPS} evenly spaced sample positions across {@code [min, max]}, at the
   * cell centres, rounded to a block position.
   */
  private static int lattice(int min, int max, int index) {
    int steps = 2 * LATTICE_STEPS;
    // With LATTICE_STEPS = 3, steps is 6, and adding steps / 2 rounds to the nearest block. Across
    // 0..15 the samples are 3, 8 and 13. When min == max all three samples fall on min.
    return min + ((max - min) * (2 * index + 1) + steps / 2) / steps;
  }

  /**
   * The active moving structures within {@link #STRUCTURE_MARGIN} of the world-space bounds of {@code plotBounds},
   * without those excluded by {@code exclusion}.
   */
  private static MovingLightBehavior[] gatherStructures(Pose3d pose, BoundingBox3ic plotBounds, Object exclusion) {
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double minZ = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    double maxZ = Double.NEGATIVE_INFINITY;
    for (int xi = 0; xi < 2; xi++) {
      // Block bounds are inclusive, so max + 1 reaches the far face. All eight corners are
      // transformed because a rotated pose can move any corner to an extreme.
      double px = xi == 0 ? plotBounds.minX() : plotBounds.maxX() + 1;
      for (int yi = 0; yi < 2; yi++) {
        double py = yi == 0 ? plotBounds.minY() : plotBounds.maxY() + 1;
        for (int zi = 0; zi < 2; zi++) {
          double pz = zi == 0 ? plotBounds.minZ() : plotBounds.maxZ() + 1;
          pose.transformPosition(GATHER_SRC.set(px, py, pz), GATHER_DST);
          minX = Math.min(minX, GATHER_DST.x);
          maxX = Math.max(maxX, GATHER_DST.x);
          minY = Math.min(minY, GATHER_DST.y);
          maxY = Math.max(maxY, GATHER_DST.y);
          minZ = Math.min(minZ, GATHER_DST.z);
          maxZ = Math.max(maxZ, GATHER_DST.z);
        }
      }
    }

    java.util.List<MovingLightBehavior> list = GATHER_SCRATCH;
    MovingLightBehavior.collectActive(
        Mth.floor(minX), Mth.floor(minY), Mth.floor(minZ),
        Mth.ceil(maxX), Mth.ceil(maxY), Mth.ceil(maxZ),
        STRUCTURE_MARGIN, list);
    if (!list.isEmpty()) {
      list.removeIf(behavior -> behavior.isExcludedBy(exclusion));
    }
    // GATHER_SCRATCH is reused, so the result is copied into a new array. When nothing matches,
    // the shared EMPTY array is returned.
    return list.isEmpty() ? EMPTY : list.toArray(new MovingLightBehavior[0]);
  }

  private static void removeBehavior(SubState state) {
    if (state.behavior != null) {
      state.behavior.markRemoved();
      LambBehaviorBridge.remove(state.behavior);
      state.behavior = null;
    }
  }

  private static void clear() {
    for (SubState state : states.values()) {
      removeBehavior(state);
    }
    states.clear();
    SubLevelKineticRelight.clear();
  }

  /**
   * Re-enables the integration after an error and drops all per-sub-level light.
   */
  public static void reset() {
    disabled = false;
    lastUpdate = 0L;
    clear();
    // Drop the retained tick state so it does not carry into the next world.
    SubLevelWorldLightBehavior.newTick(null);
    ExternalBehaviorLights.reset();
  }
}
