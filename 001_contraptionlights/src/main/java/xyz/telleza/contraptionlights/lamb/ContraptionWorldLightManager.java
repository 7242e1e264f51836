package xyz.telleza.contraptionlights.lamb;

import dev.engine_room.flywheel.backend.engine.LightStorage;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.LayerLightEventListener;

import org.lwjgl.system.MemoryUtil;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.StatusNotices;
import xyz.telleza.contraptionlights.compat.CreateCompat;
import xyz.telleza.contraptionlights.compat.SableCompat;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.light.LightSpace;
import xyz.telleza.contraptionlights.sable.SubLevelMembership;
import xyz.telleza.contraptionlights.sable.SubLevelProjection;

/**
 * Lets dynamic world light (LDL entity sources, external behaviour lights and moving light structures) reach blocks
 * rendered by Flywheel, both on contraptions and near the player. Each client tick the lit sections are signed and
 * published; sections whose signature changed are flagged as forced. On the lighting thread,
 * {@link #boostSection(long, long)} overlays the sampled block light into the block nibble of each voxel's byte
 * where it is brighter than what is already there, preserving the sky nibble:
 * <ul>
 *   <li>The per-section sets are published through {@link #activeSections} / {@link #forcedSections}.</li>
 *   <li>Without LDL entity sources the boost samples the engine through {@link LambEngineBridge} on a coarse
 *       lattice.</li>
 * </ul>
 * When {@link LambEngineBridge#isAvailable()} is false the manager stays inactive.
 */
public class ContraptionWorldLightManager {

    /** Blocks added around a contraption's bounding box when choosing the sections to sign. */
    private static final int PADDING_BLOCKS = 8;

    /** Per-section sample offsets along each axis used for section signatures. */
    private static final int[] LATTICE = {2, 8, 14};

    /** Radius, in sections, around the player that is scanned for structure light. */
    private static final int PLAYER_REGION_RADIUS_SECTIONS = 2;

    /** Reusable coarse lattice for {@link #boostSectionFromEngine}; 9^3 samples. */
    private static final ThreadLocal<int[]> BOOST_COARSE = ThreadLocal.withInitial(() -> new int[729]);

    /** Falloff ratio passed to structure reach boxes and structure light sampling. */
    private static final double LAMB_FALLOFF_RATIO = 1.935483870967742;
    /** Margin, in blocks, by which structures are gathered around a region. */
    private static final int STRUCTURE_MARGIN = 16;

    /** Reusable structure list for boost sampling on the lighting thread (only dereferenced within boostSection). */
    private static final ThreadLocal<List<MovingLightBehavior>> BOOST_STRUCTURES =
            ThreadLocal.withInitial(ArrayList::new);

    /** Client-tick-thread scratch structure list for section-signature sampling. */
    private static final List<MovingLightBehavior> SIGNATURE_STRUCTURES = new ArrayList<>();
    /** Flattened (minX, minY, minZ, maxX, maxY, maxZ) reach boxes matching the current lighting-thread structures. */
    private static final ThreadLocal<int[]> BOOST_BOXES = ThreadLocal.withInitial(() -> new int[48]);
    /**
     * Client-tick reach-box scratch. It is reassigned from reachBoxes, so it is not final.
     */
    private static int[] signatureBoxes = new int[48];
    /** Per-tick scratch 3x4 host transform (translation, then the three axis columns); see {@link SubLevelProjection}. */
    private static final double[] SIGNATURE_TRANSFORM = new double[12];

    /** Reusable buffer for gathering Flywheel-lit sections before signing them. */
    private static final LongOpenHashSet FLYWHEEL_SECTIONS = new LongOpenHashSet();

    /** Safety valve on the per-tick section budget so absurd configs can't run the client tick unbounded. */
    private static final int MAX_SECTIONS = 8192;

    /**
     * Written on the client tick and read on the lighting thread; null means nothing is published.
     */
    private static volatile LongSet activeSections = null;
    private static volatile LongSet forcedSections = null;
    private static volatile long forcedGeneration = 0L;
    /**
     * Sections whose boost must also compose structure light, mapped to either their exclusion token or a
     * {@link ProjectedBoost}. Sections absent from the map are boosted from the entity light field only.
     */
    private static volatile Long2ObjectMap<Object> structureLitSections = null;

    /**
     * Identity sentinel, compared with != and never used to exclude anything.
     */
    private static final Object NO_EXCLUSION = new Object();

    /**
     * A boosted section belonging to a sub-level host: the host's pose transform, the exclusion used when gathering
     * structures, and the host id.
     */
    private record ProjectedBoost(double[] transform, Object exclusion, UUID host) {
    }

    /** Client-tick snapshot of the previously published per-section signatures, for forced-section diffing. */
    private static Long2LongMap previousSignatures = new Long2LongOpenHashMap();

    /**
     * Client-tick only.
     */
    private static boolean disabled;
    /**
     * Time of the last update, in milliseconds.
     */
    private static long lastUpdate;
    /** Cached block-light view for the per-voxel static fallback; resolved once per tick. */
    private static volatile LayerLightEventListener blockLight;

    public static void onClientTick(Level level) {
        // Once an error disables the integration, it stays off until reset.
        if (disabled) {
            return;
        }
        try {
            tick(level);
        } catch (Throwable t) {
            // A broken integration must never take down contraption rendering; fail closed.
            disabled = true;
            // Clearing the published sets stops the lighting thread from boosting, and the
            // signature history is dropped with them.
            publish(null, null, null);
            previousSignatures = new Long2LongOpenHashMap();
            ContraptionLights.LOGGER.error("World-to-contraption dynamic light integration disabled after an error", t);
            StatusNotices.error("World light onto contraptions and Flywheel-rendered blocks hit an error "
                    + "and turned itself off. See the log for details.");
        }
    }

    private static void tick(Level level) {
        // Refreshed every tick, before any of the early returns below.
        try {
            // Refreshed before the early returns so the static fallback never reads a view left
            // over from an earlier level. A failure leaves it null, and the fallback then reads 0.
            blockLight = level.getLightEngine().getLayerListener(LightLayer.BLOCK);
        } catch (Throwable t) {
            blockLight = null;
        }

        boolean contraptions = CreateCompat.isLoaded() && ContraptionLightsConfigs.client().isLambWorldToContraption();
        boolean flywheel = ContraptionLightsConfigs.client().isLambWorldToFlywheel();
        boolean external = ContraptionLightsConfigs.client().isExternalToContraption();
        // Lighting-thread flag: whether external LambDynamicLights behaviours may boost contraption fragments.
        ExternalBehaviorLights.setContraptionEnabled(external);
        // The manager is inactive when both targets are off, or whenever the engine bridge is
        // unavailable, whatever the targets.
        if (!contraptions && !flywheel || !LambEngineBridge.isAvailable()) {
            deactivate();
            return;
        }
        int delay = ContraptionLightsConfigs.client().getWorldUpdateInterval();
        if (delay > 0) {
            long now = System.currentTimeMillis();
            // lastUpdate only advances when an update runs. A delay of 0 or less updates every
            // tick.
            if (now < lastUpdate + delay) {
                return; // keep the last published signatures and forced set
            }
            lastUpdate = now;
        }

        // Refresh the LDL entity light sources and, when enabled, the external behaviour lights.
        LdlEntityLightSources.refresh();
        if (external) {
            ExternalBehaviorLights.refresh();
        }

        // Fresh maps are built every tick rather than cleared ones, because the previous structure
        // map stays published for the lighting thread and the previous signature map is still
        // needed for diffing.
        Long2LongOpenHashMap current = new Long2LongOpenHashMap();
        Long2ObjectOpenHashMap<Object> structureLit = new Long2ObjectOpenHashMap<>();
        if (contraptions) {
            // Cap growth during collection: a pathological config must not grow the hot-path tables unbounded.
            collectContraptionSignatures(level, current, structureLit);
        }
        // The budget check is strict, so the tables can hold MAX_SECTIONS + 1 entries. A
        // contraption pass that already exceeded the budget skips all Flywheel light.
        if (flywheel && current.size() <= MAX_SECTIONS) {
            // Structure light near the player, then every section holding entity or external light.
            collectNearbyStructureFlywheelLight(level, current, structureLit);
            collectFlywheelLightSections(current);
        }
        if (current.isEmpty()) {
            deactivate();
            return;
        }

        LongOpenHashSet forced = new LongOpenHashSet();
        for (Long2LongMap.Entry entry : current.long2LongEntrySet()) {
            // A section absent from the previous map reads as 0, which no lit signature equals, so
            // newly lit sections are always forced.
            if (entry.getLongValue() != previousSignatures.get(entry.getLongKey())) {
                forced.add(entry.getLongKey());
            }
        }
        for (long section : previousSignatures.keySet()) {
            if (!current.containsKey(section)) {
                forced.add(section); // light went away; dirty the section so it gets refreshed
            }
        }

        // publish writes the forced set before the tracked set so a lighting-thread refresh consuming both
        // never sees a section that is tracked but not yet flagged forced.
        publish(new LongOpenHashSet(current.keySet()), forced, structureLit);
        // Kept as the baseline for the next tick's diff.
        previousSignatures = current;
    }

    private static void collectContraptionSignatures(Level level, Long2LongOpenHashMap out,
                                                     Long2ObjectOpenHashMap<Object> structureLit) {
        for (var contraption : ContraptionLightTracker.getTrackedContraptions()) {
            if (!contraption.isAlive() || contraption.level() != level) {
                continue;
            }
            collectSignatures(contraption, out, structureLit);
            // The budget is checked only after each entity, so it can be overshot by one
            // contraption's sections.
            if (out.size() > MAX_SECTIONS) {
                return;
            }
        }
    }

    /**
     * The active structures whose reach, grown by {@link #STRUCTURE_MARGIN}, overlaps the region, minus those
     * excluded by {@code token}. Returns {@code null} when none remain.
     */
    private static List<MovingLightBehavior> gatherStructures(
            int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Object token, List<MovingLightBehavior> scratch) {
        // collectActive fills scratch and the filter runs in place. The returned list is scratch
        // itself, so it is valid only until the next gather into the same list.
        MovingLightBehavior.collectActive(minX, minY, minZ, maxX, maxY, maxZ, STRUCTURE_MARGIN, scratch);
        if (token != NO_EXCLUSION && !scratch.isEmpty()) {
            scratch.removeIf(behavior -> behavior.isExcludedBy(token));
        }
        return scratch.isEmpty() ? null : scratch;
    }

    /** Signs every section holding LDL entity light or, when enabled, external behaviour light. */
    private static void collectFlywheelLightSections(Long2LongOpenHashMap out) {
        LongOpenHashSet sections = FLYWHEEL_SECTIONS;
        sections.clear();
        LdlEntityLightSources.collectLitSections(sections);

        if (ExternalBehaviorLights.isContraptionEnabled()) {
            ExternalBehaviorLights.collectLitSections(sections);
        }

        if (sections.isEmpty()) {
            return;
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (long sectionPos : sections) {
            // Sections already signed by a contraption or by the structure pass keep that
            // signature and that structure record.
            if (out.containsKey(sectionPos)) {
                continue;
            }
            long sig = sectionSignature(
                    SectionPos.x(sectionPos),
                    SectionPos.y(sectionPos),
                    SectionPos.z(sectionPos),
                    cursor,
                    null,
                    null,
                    null
            );
            if (sig == 0L) {
                continue;
            }
            out.put(sectionPos, sig);
            if (out.size() > MAX_SECTIONS) {
                return;
            }
        }
    }

    /**
     * Signs the sections around the player that a structure can reach and that are not signed yet. Restricted to the
     * player's neighbourhood so the section budget never exhausts on far-away structures. Lit sections are recorded
     * with the player's exclusion token so the lighting thread gathers the same structures.
     */
    private static void collectNearbyStructureFlywheelLight(Level level, Long2LongOpenHashMap out,
                                                            Long2ObjectOpenHashMap<Object> structureLit) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.level() != level) {
            return;
        }
        BlockPos center = player.blockPosition();
        int cx = SectionPos.blockToSectionCoord(center.getX());
        int cy = SectionPos.blockToSectionCoord(center.getY());
        int cz = SectionPos.blockToSectionCoord(center.getZ());
        int radius = PLAYER_REGION_RADIUS_SECTIONS;
        Object token = exclusionFor(player);

        // The region is the 5x5x5 section cube around the player, in block coordinates. For a
        // player in section 0, each axis spans blocks -32 to 47.
        List<MovingLightBehavior> structures = gatherStructures(
                SectionPos.sectionToBlockCoord(cx - radius), SectionPos.sectionToBlockCoord(cy - radius),
                SectionPos.sectionToBlockCoord(cz - radius), SectionPos.sectionToBlockCoord(cx + radius) + 15,
                SectionPos.sectionToBlockCoord(cy + radius) + 15, SectionPos.sectionToBlockCoord(cz + radius) + 15,
                token, SIGNATURE_STRUCTURES);
        if (structures == null) {
            return;
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int sx = cx - radius; sx <= cx + radius; sx++) {
            for (int sy = cy - radius; sy <= cy + radius; sy++) {
                for (int sz = cz - radius; sz <= cz + radius; sz++) {
                    long sectionPos = SectionPos.asLong(sx, sy, sz);
                    if (out.containsKey(sectionPos) || !anyStructureReaches(structures, sx, sy, sz)) {
                        continue;
                    }
                    long signature = sectionSignature(sx, sy, sz, cursor, null, structures, null);
                    if (signature != 0L) {
                        out.put(sectionPos, signature);
                        // The player's token is recorded so the boost gathers the same structures
                        // the signature saw.
                        structureLit.put(sectionPos, token);
                    }
                }
            }
        }
    }

    /** Whether any structure overlaps the section grown by the structure margin, in block space. */
    private static boolean anyStructureReaches(List<MovingLightBehavior> structures, int sx, int sy, int sz) {
        // For example, section 1 spans blocks 16 to 31 and is tested against blocks 0 to 47.
        int minX = SectionPos.sectionToBlockCoord(sx) - STRUCTURE_MARGIN;
        int minY = SectionPos.sectionToBlockCoord(sy) - STRUCTURE_MARGIN;
        int minZ = SectionPos.sectionToBlockCoord(sz) - STRUCTURE_MARGIN;
        int maxX = SectionPos.sectionToBlockCoord(sx) + 15 + STRUCTURE_MARGIN;
        int maxY = SectionPos.sectionToBlockCoord(sy) + 15 + STRUCTURE_MARGIN;
        int maxZ = SectionPos.sectionToBlockCoord(sz) + 15 + STRUCTURE_MARGIN;
        for (int i = 0, n = structures.size(); i < n; i++) {
            if (structures.get(i).overlaps(minX, minY, minZ, maxX, maxY, maxZ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The exclusion for light reaching {@code target}: its host's exclusion when it belongs to a sub-level,
     * otherwise {@link #NO_EXCLUSION}.
     */
    private static Object exclusionFor(Entity target) {
        UUID host = SableCompat.isLoaded() ? SubLevelMembership.hostSubLevelId(target) : null;
        // Nothing is excluded without Sable or without a host.
        return host != null ? MovingLightBehavior.excludeSelfAndSubLevelContraptions(host) : NO_EXCLUSION;
    }

    private static void collectSignatures(Entity entity, Long2LongOpenHashMap out,
                                          Long2ObjectOpenHashMap<Object> structureLit) {
        // The box is grown by PADDING_BLOCKS before rounding outwards, floor for minimums and ceil
        // for maximums, so light reaching just outside the entity is signed too.
        var box = entity.getBoundingBox().inflate(PADDING_BLOCKS);
        int minBX = Mth.floor(box.minX);
        int minBY = Mth.floor(box.minY);
        int minBZ = Mth.floor(box.minZ);
        int maxBX = Mth.ceil(box.maxX);
        int maxBY = Mth.ceil(box.maxY);
        int maxBZ = Mth.ceil(box.maxZ);
        int minSX = SectionPos.blockToSectionCoord(minBX);
        int minSY = SectionPos.blockToSectionCoord(minBY);
        int minSZ = SectionPos.blockToSectionCoord(minBZ);
        int maxSX = SectionPos.blockToSectionCoord(maxBX);
        int maxSY = SectionPos.blockToSectionCoord(maxBY);
        int maxSZ = SectionPos.blockToSectionCoord(maxBZ);

        // When the entity belongs to a sub-level, capture its host transform; samples are then taken at the
        // transformed positions and structures are gathered against the transformed box.
        UUID host = SableCompat.isLoaded() ? SubLevelProjection.captureHostTransform(entity, SIGNATURE_TRANSFORM) : null;
        // SIGNATURE_TRANSFORM is shared scratch reused for each entity and is valid only until the
        // next capture. The ProjectedBoost below therefore takes a clone, so later captures don't
        // alter what the lighting thread reads.
        double[] transform = host != null ? SIGNATURE_TRANSFORM : null;
        Object token = host != null ? MovingLightBehavior.excludeSelfAndSubLevelContraptions(host) : NO_EXCLUSION;
        List<MovingLightBehavior> structures = transform != null
                ? gatherProjectedBox(minBX, minBY, minBZ, maxBX, maxBY, maxBZ, transform, token, SIGNATURE_STRUCTURES)
                : gatherStructures(minBX, minBY, minBZ, maxBX, maxBY, maxBZ, token, SIGNATURE_STRUCTURES);
        // A projected section is always recorded with its transform so the boost samples it the same way; other
        // sections are recorded only when a structure reaches them.
        Object value = transform != null ? new ProjectedBoost(SIGNATURE_TRANSFORM.clone(), token, host) : token;
        boolean markAlways = transform != null;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int sx = minSX; sx <= maxSX; sx++) {
            for (int sy = minSY; sy <= maxSY; sy++) {
                for (int sz = minSZ; sz <= maxSZ; sz++) {
                    long sig = sectionSignature(sx, sy, sz, cursor, transform, structures, host);
                    if (sig != 0L) {
                        long key = SectionPos.asLong(sx, sy, sz);
                        // Dark sections are left out of both maps.
                        out.put(key, sig);
                        // Non-projected sections with no structure nearby stay out of the
                        // structure map and are boosted from entity light only.
                        if (markAlways || structures != null) {
                            structureLit.put(key, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gathers structures against the axis-aligned bounding box of the eight corners of the box
     * {@code [minP..maxP]} transformed by {@code m}, filtered by {@code token}.
     */
    private static List<MovingLightBehavior> gatherProjectedBox(
            int minPX, int minPY, int minPZ, int maxPX, int maxPY, int maxPZ,
            double[] m, Object token, List<MovingLightBehavior> scratch) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (int a = 0; a < 2; a++) {
            double px = a == 0 ? minPX : maxPX;
            for (int b = 0; b < 2; b++) {
                double py = b == 0 ? minPY : maxPY;
                for (int c = 0; c < 2; c++) {
                    double pz = c == 0 ? minPZ : maxPZ;
                    // m holds the translation in m[0..2] and the x, y and z axis columns in
                    // m[3..5], m[6..8] and m[9..11]. The affine image of the box lies inside the
                    // bounds of its eight transformed corners.
                    double wx = m[0] + px * m[3] + py * m[6] + pz * m[9];
                    double wy = m[1] + px * m[4] + py * m[7] + pz * m[10];
                    double wz = m[2] + px * m[5] + py * m[8] + pz * m[11];
                    minX = Math.min(minX, wx);
                    minY = Math.min(minY, wy);
                    minZ = Math.min(minZ, wz);
                    maxX = Math.max(maxX, wx);
                    maxY = Math.max(maxY, wy);
                    maxZ = Math.max(maxZ, wz);
                }
            }
        }
        // Floor and ceil widen fractional bounds outwards so no reached block is lost.
        return gatherStructures(Mth.floor(minX), Mth.floor(minY), Mth.floor(minZ), Mth.ceil(maxX), Mth.ceil(maxY), Mth.ceil(maxZ),
                token, scratch);
    }

    /**
     * A signature of the light sampled on the {@link #LATTICE} within one section, or 0 when every sample is dark.
     * <p>
     * With a {@code transform} each sample position is mapped through it before sampling; {@code host} is passed on
     * to the external behaviour sampling.
     */
    private static long sectionSignature(int sx, int sy, int sz, BlockPos.MutableBlockPos cursor,
                                         double[] transform, List<MovingLightBehavior> structures, UUID host) {
        int baseX = SectionPos.sectionToBlockCoord(sx);
        int baseY = SectionPos.sectionToBlockCoord(sy);
        int baseZ = SectionPos.sectionToBlockCoord(sz);
        boolean fast = LdlEntityLightSources.isAvailable();
        // An empty list is treated as no structures.
        List<MovingLightBehavior> gathered = structures != null && !structures.isEmpty() ? structures : null;
        // Reach boxes, six ints per structure, indexed by list position.
        int[] boxes = null;
        if (gathered != null) {
            // The returned array is stored back so any grown array is reused on later calls.
            signatureBoxes = MovingLightBehavior.reachBoxes(gathered, LAMB_FALLOFF_RATIO, signatureBoxes);
            boxes = signatureBoxes;
        }
        // External light is sampled only with LDL entity sources. With a transform, the section's
        // own block bounds do not describe the sampled positions, so the overlap test is skipped.
        boolean sampleExternal = fast && ExternalBehaviorLights.isContraptionEnabled()
                && (transform != null || ExternalBehaviorLights.overlapsAny(
                        baseX, baseY, baseZ, baseX + 15, baseY + 15, baseZ + 15));
        long sum = 0L;
        boolean any = false;
        // Without LDL entity sources the engine is sampled directly, with all self-light excluded for the duration.
        Object previousExclusion = fast ? null : MovingLightBehavior.beginSelfExclusion(MovingLightBehavior.EXCLUDE_ALL);
        try {
            for (int ox : LATTICE) {
                for (int oy : LATTICE) {
                    for (int oz : LATTICE) {
                        double v = fast
                                ? sampleWorldLight(baseX + ox, baseY + oy, baseZ + oz, transform, gathered, boxes,
                                        sampleExternal, host, cursor)
                                : LambEngineBridge.sampleAt(cursor.set(baseX + ox, baseY + oy, baseZ + oz));
                        if (v > 0.0) {
                            any = true;
                            // Each sample is rounded to a whole level and weighted by its lattice
                            // position. Because the offsets are below 17, 1 + ox + 17 * oy + 289 *
                            // oz is distinct for every point; for example (2, 8, 14) weighs 1 + 2
                            // + 136 + 4046 = 4185. Light moving between samples therefore usually
                            // changes the sum.
                            sum += (long) (v + 0.5) * (1 + ox + oy * 17 + oz * 289);
                        }
                    }
                }
            }
        } finally {
            if (!fast) {
                MovingLightBehavior.endSelfExclusion(previousExclusion);
            }
        }
        // Adding one keeps a lit section non-zero even when every lit sample rounds down to 0
        // (below 0.5), since every caller reads 0 as dark.
        return any ? sum + 1 : 0L;
    }

    /**
     * The block light at a position: the brightest of the LDL entity light field, the static world block light
     * (only with a transform), the structures' light and the external behaviour light. Used both for signatures and
     * for the boost, so change detection and the written light stay in step.
     * <p>
     * When {@code transform} is present the block position is mapped through it and every source is sampled at the
     * mapped position.
     */
    private static double sampleWorldLight(int px, int py, int pz, double[] transform,
                                           List<MovingLightBehavior> structures, int[] boxes, boolean sampleExternal,
                                           UUID host, BlockPos.MutableBlockPos cursor) {
        int sx;
        int sy;
        int sz;
        if (transform != null) {
            // The block centre is transformed and then floored, so a rotated pose maps each block
            // to the block containing its centre.
            double ccx = px + 0.5;
            double ccy = py + 0.5;
            double ccz = pz + 0.5;
            sx = Mth.floor(transform[0] + ccx * transform[3] + ccy * transform[6] + ccz * transform[9]);
            sy = Mth.floor(transform[1] + ccx * transform[4] + ccy * transform[7] + ccz * transform[10]);
            sz = Mth.floor(transform[2] + ccx * transform[5] + ccy * transform[8] + ccz * transform[11]);
        } else {
            sx = px;
            sy = py;
            sz = pz;
        }
        // Inside a light-space volume the static world block light fallback is skipped.
        boolean enclosed = LightSpace.isActive() && LightSpace.atBlock(sx, sy, sz) != 0L;

        double v = LdlEntityLightSources.sampleAt(sx, sy, sz);

        // Static world block light is taken only for projected positions, and never inside a
        // light-space volume.
        if (transform != null && !enclosed) {
            double w = worldStaticBlockLight(cursor.set(sx, sy, sz));
            if (w > v) {
                v = w;
            }
        }
        if (structures != null) {
            double best = 0.0;
            boolean cursorSet = false;
            for (int i = 0, n = structures.size(); i < n; i++) {
                // boxes holds six ints per structure in list order, minimums then maximums.
                // Without boxes, every structure is sampled.
                if (boxes != null) {
                    int b = i * 6;
                    // Structures whose reach box misses the point are skipped.
                    if (sx < boxes[b] || sx > boxes[b + 3]
                            || sy < boxes[b + 1] || sy > boxes[b + 4]
                            || sz < boxes[b + 2] || sz > boxes[b + 5]) {
                        continue;
                    }
                }
                // The cursor is set only once, and only when some structure is actually sampled.
                if (!cursorSet) {
                    cursor.set(sx, sy, sz);
                    cursorSet = true;
                }
                double s = structures.get(i).lightAtPos(cursor, LAMB_FALLOFF_RATIO);
                if (s > best) {
                    best = s;
                }
            }
            if (best > v) {
                v = best;
            }
        }
        if (sampleExternal) {
            double e = ExternalBehaviorLights.sampleAt(sx, sy, sz, cursor, host);
            if (e > v) {
                v = e;
            }
        }
        return v;
    }

    private static double worldStaticBlockLight(BlockPos pos) {
        LayerLightEventListener layer = blockLight;
        if (layer == null) {
            return 0.0;
        }
        try {
            // Any failure reading the light view counts as dark.
            return layer.getLightValue(pos);
        } catch (Throwable t) {
            return 0.0;
        }
    }

    /**
     * Stop tracking: every previously tracked section is published as forced once so it gets refreshed without the
     * boost, instead of keeping stale boosted values.
     */
    private static void deactivate() {
        // Previously tracked sections are forced once with no active set, so the lighting thread
        // refreshes them without the boost.
        if (!previousSignatures.isEmpty()) {
            publish(null, new LongOpenHashSet(previousSignatures.keySet()), null);
            previousSignatures = new Long2LongOpenHashMap();
        } else if (activeSections != null || forcedSections != null) {
            // Nothing is tracked any more but sets are still published; clear them.
            publish(null, null, null);
        }
    }

    /**
     * Publishes the structure-lit sections and refresh sets in a fixed order the lighting-thread consumers depend
     * on: {@link #structureLitSections} is written before {@link #forcedSections}, {@link #forcedSections} before
     * {@link #activeSections}, and the forced generation is bumped last. Each volatile write is a release, so a
     * lighting-thread reader that observes {@link #activeSections} also observes the sets written before it.
     */
    private static void publish(LongSet active, LongSet forced, Long2ObjectMap<Object> structureLit) {
        structureLitSections = structureLit;
        forcedSections = forced;
        activeSections = active;
        if (forced != null && !forced.isEmpty()) {
            // The generation moves only when there is something to refresh.
            forcedGeneration++;
        }
    }

    public static void reset() {
        // This is the only way to re-enable the integration after an error.
        disabled = false;
        lastUpdate = 0L;
        blockLight = null;
        publish(null, null, null);
        previousSignatures = new Long2LongOpenHashMap();
        LdlEntityLightSources.reset();
        ExternalBehaviorLights.reset();
    }

    /** Lighting-thread gate. */
    public static boolean active() {
        // Also true when only a forced set is published, so the final refresh published by
        // deactivate is still consumed.
        return activeSections != null || forcedSections != null;
    }

    /** Lighting-thread consumer: sections whose signature changed or disappeared in the last update. */
    public static LongSet forcedSections() {
        LongSet f = forcedSections;
        // Callers never receive null.
        return f != null ? f : LongSets.emptySet();
    }

    /** Lighting-thread consumer: incremented each time a non-empty {@link #forcedSections} set is published. */
    public static long forcedGeneration() {
        return forcedGeneration;
    }

    /**
     * Lighting-thread entry. ptr addresses the section's fragment; only sections in the published
     * active set are touched, and the section plus its one-block border is written.
     */
    public static void boostSection(long ptr, long section) {
        // The active set is read once, so the whole section is boosted against one published set.
        LongSet lit = activeSections;
        if (lit == null || !lit.contains(section)) {
            return;
        }
        int baseX = SectionPos.sectionToBlockCoord(SectionPos.x(section));
        int baseY = SectionPos.sectionToBlockCoord(SectionPos.y(section));
        int baseZ = SectionPos.sectionToBlockCoord(SectionPos.z(section));

        if (LdlEntityLightSources.isAvailable()) {
            // Exact per-voxel values. Sections recorded in the structure map also compose the structures gathered
            // with the recorded exclusion, and with the recorded transform for sub-level sections.
            Long2ObjectMap<Object> structureLit = structureLitSections;
            // A value is either an exclusion token or a ProjectedBoost. A missing entry means
            // entity light only.
            Object value = structureLit != null ? structureLit.get(section) : null;
            double[] transform = null;
            UUID host = null;
            List<MovingLightBehavior> structures = null;
            if (value instanceof ProjectedBoost projected) {
                transform = projected.transform();
                host = projected.host();
                structures = gatherProjectedBox(baseX - 1, baseY - 1, baseZ - 1, baseX + 17, baseY + 17, baseZ + 17,
                        transform, projected.exclusion(), BOOST_STRUCTURES.get());
            } else if (value != null) {
                structures = gatherStructures(baseX - 1, baseY - 1, baseZ - 1, baseX + 16, baseY + 16, baseZ + 16,
                        value, BOOST_STRUCTURES.get());
            }
            int[] boxes = null;
            if (structures != null) {
                int[] scratch = MovingLightBehavior.reachBoxes(structures, LAMB_FALLOFF_RATIO, BOOST_BOXES.get());
                // Stored back so this thread keeps any grown array.
                BOOST_BOXES.set(scratch);
                boxes = scratch;
            }
            boolean sampleExternal = ExternalBehaviorLights.isContraptionEnabled()
                    && (transform != null || ExternalBehaviorLights.overlapsAny(
                            baseX - 1, baseY - 1, baseZ - 1, baseX + 16, baseY + 16, baseZ + 16));
            // With no transform, no structures and no external light, the LDL field alone is
            // sampled, skipping the per-voxel composition.
            boolean useSampleWorldLight = transform != null || structures != null || sampleExternal;
            BlockPos.MutableBlockPos cursor = useSampleWorldLight ? new BlockPos.MutableBlockPos() : null;
            // Looping y, z, x walks the fragment bytes in address order.
            for (int y = -1; y < SectionPos.SECTION_EDGE_SIZE + 1; y++) {
                for (int z = -1; z < SectionPos.SECTION_EDGE_SIZE + 1; z++) {
                    for (int x = -1; x < SectionPos.SECTION_EDGE_SIZE + 1; x++) {
                        // Covers the section plus a one-block border.
                        double v = useSampleWorldLight
                                ? sampleWorldLight(baseX + x, baseY + y, baseZ + z, transform, structures, boxes,
                                        sampleExternal, host, cursor)
                                : LdlEntityLightSources.sampleAt(baseX + x, baseY + y, baseZ + z);
                        int ldl = (int) v; // truncated to a whole light level
                        // Values below 1 write nothing.
                        if (ldl <= 0) {
                            continue;
                        }
                        writeBoost(ptr, x, y, z, ldl);
                    }
                }
            }
        } else {
            // Without LDL entity sources, the coarse engine lattice replaces per-voxel sampling.
            boostSectionFromEngine(ptr, baseX, baseY, baseZ);
        }
    }

    /**
     * Overlays {@code ldl} into the block-light nibble of the fragment's byte at cell (x, y, z) when it is brighter than the current block light, preserving the stored sky nibble.
     */
    private static void writeBoost(long ptr, int x, int y, int z, int ldl) {
        // The fragment is an 18x18x18 grid covering the section plus a one-block border, x
        // fastest, then z, then y. Cell (-1,-1,-1) is offset 0, (0,0,0) is 1 + 18 + 324 = 343, and
        // (16,16,16) is 5831, the last of 5832 bytes.
        int offset = (x + 1) + ((z + 1) * 18) + ((y + 1) * 18 * 18);
        // The per-voxel light bytes start LightStorage.SOLID_SIZE_BYTES past ptr.
        long addr = ptr + LightStorage.SOLID_SIZE_BYTES + offset;
        int packed = MemoryUtil.memGetByte(addr) & 0xFF;
        // Low nibble holds block light, high nibble sky light.
        int block = packed & 0xF;
        // Block light is only ever raised, so a dimmer boost never darkens a voxel, and the sky
        // nibble is written back unchanged.
        if (ldl > block) {
            int sky = (packed >> 4) & 0xF;
            MemoryUtil.memPutByte(addr, (byte) ((ldl & 0xF) | ((sky & 0xF) << 4)));
        }
    }

    /**
     * Without LDL entity sources: samples the engine on a coarse lattice with a two-block step and fills each voxel
     * from its lattice cell.
     */
    private static void boostSectionFromEngine(long ptr, int baseX, int baseY, int baseZ) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // All self-light is excluded while sampling; try/finally restores the previous exclusion even on an exception.
        Object previousExclusion = MovingLightBehavior.beginSelfExclusion(MovingLightBehavior.EXCLUDE_ALL);
        try {
            // Coarse 9x9x9 lattice at offsets -1, 1, ..., 15 on each axis, ordered y, z, x.
            int[] coarse = BOOST_COARSE.get();
            int ci = 0;
            // Nine samples per axis at -1, 1, ..., 15 give 9 * 9 * 9 = 729 entries, the size of
            // BOOST_COARSE. ci advances x fastest, then z, then y, matching the index built below.
            for (int cy = -1; cy <= 15; cy += 2) {
                for (int cz = -1; cz <= 15; cz += 2) {
                    for (int cx = -1; cx <= 15; cx += 2) {
                        // The cast truncates the engine's value to a whole light level.
                        coarse[ci++] = (int) LambEngineBridge.sampleAt(cursor.set(baseX + cx, baseY + cy, baseZ + cz));
                    }
                }
            }
            for (int y = -1; y < SectionPos.SECTION_EDGE_SIZE + 1; y++) {
                // Voxel offset y reads coarse cell (y + 1) >> 1, which was sampled at offset 2 *
                // cell - 1. So y = -1 and y = 0 read the sample at -1, y = 1 and y = 2 read the
                // one at 1, and y = 16 reads cell 8 at 15. The min keeps the index within the nine
                // cells, and z and x are mapped the same way.
                int plane = Math.min((y + 1) >> 1, 8) * 9 * 9;
                for (int z = -1; z < SectionPos.SECTION_EDGE_SIZE + 1; z++) {
                    int row = plane + Math.min((z + 1) >> 1, 8) * 9;
                    for (int x = -1; x < SectionPos.SECTION_EDGE_SIZE + 1; x++) {
                        int ldl = coarse[row + Math.min((x + 1) >> 1, 8)];
                        if (ldl <= 0) {
                            continue;
                        }
                        writeBoost(ptr, x, y, z, ldl);
                    }
                }
            }
        } finally {
            MovingLightBehavior.endSelfExclusion(previousExclusion);
        }
    }
}
