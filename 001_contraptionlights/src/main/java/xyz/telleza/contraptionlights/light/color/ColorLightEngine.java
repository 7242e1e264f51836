package xyz.telleza.contraptionlights.light.color;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import xyz.telleza.contraptionlights.light.BlockLight;
import xyz.telleza.contraptionlights.light.occlusion.LightPathFlood;
import xyz.telleza.contraptionlights.light.occlusion.StaticInflow;
import xyz.telleza.contraptionlights.sable.SubLevelEnclosure;

/**
 * The static coloured-light field of the client world, cached per section. A section's cells hold the
 * linear-light sum, over the emitters in the 3x3x3 sections around it, of each emitter's hue at the
 * brightness of its vanilla-style flood level there (emission minus steps, stopped by blocks that stop
 * light).
 *
 * <p>A cell word holds the RGB444 hue in bits 0-11, the static level in 12-15 and the levels of the
 * two animated slots in 16-19 and 20-23; 0 means no coloured light.
 */
public final class ColorLightEngine {
    /** Sections a budgeted lookup may build per tick. */
    private static final int BUILD_BUDGET = 16;

    /** Cached sections by packed section position; a dropped holder is never looked up again. */
    private static final ConcurrentHashMap<Long, Section> CACHE = new ConcurrentHashMap<>();
    private static final AtomicInteger BUDGET = new AtomicInteger(BUILD_BUDGET);
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);
    /** Per-thread nesting depth of {@link #beginRemesh} brackets. */
    private static final ThreadLocal<int[]> REMESH = ThreadLocal.withInitial(() -> new int[1]);
    /** Emission << 16 | hue last used per block-entity emitter; 0 when none. Guarded by itself. */
    private static final Long2IntOpenHashMap USED = new Long2IntOpenHashMap();

    private static volatile ClientLevel source;

    private ColorLightEngine() {}

    /** One thread's working state: tint accumulators, its dynamic-light vote and the last section it read. */
    public static final class Scratch {
        final float[] tint = new float[3];
        final float[] animWeight = new float[2];
        final float[] cornerAnimWeight = new float[2];
        final float[] resolveTint = new float[3];
        private final float[] hostTint = new float[3];
        private final DynamicLightColor.Vote vote = new DynamicLightColor.Vote();
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        private long key;
        private Section section;

        DynamicLightColor.Vote vote() {
            return vote;
        }

        BlockPos.MutableBlockPos cursor() {
            return cursor;
        }

        public float[] hostTint() {
            return hostTint;
        }
    }

    /** One cached section; its cells are built once, on first read. */
    private static final class Section {
        private volatile boolean built;
        private volatile boolean dropped;
        private int[] cells;

        int[] cells(ClientLevel world, int sectionX, int sectionY, int sectionZ) {
            if (!built) {
                synchronized (this) {
                    if (!built) {
                        cells = build(world, sectionX, sectionY, sectionZ);
                        built = true;
                    }
                }
            }
            return cells;
        }

        boolean drop() {
            dropped = true;
            return true;
        }
    }

    /** The calling thread's scratch. */
    public static Scratch scratch() {
        return SCRATCH.get();
    }

    /** The cell word at a block, building its section if needed. */
    public static int cellAt(Scratch scratch, BlockAndTintGetter level, int x, int y, int z) {
        return cellIn(lookup(scratch, level, x >> 4, y >> 4, z >> 4, false), x, y, z);
    }

    /** As {@link #cellAt}, but 0 once this tick's build budget is spent and the section is not cached. */
    public static int budgetedCellAt(Scratch scratch, BlockAndTintGetter level, int x, int y, int z) {
        return cellIn(lookup(scratch, level, x >> 4, y >> 4, z >> 4, true), x, y, z);
    }

    /** Restores the build budget; once a tick. */
    public static void resetBuildBudget() {
        BUDGET.set(BUILD_BUDGET);
    }

    /** A section's cells, indexed by {@link #cellIn}; null when it holds no coloured light. */
    public static int[] section(Scratch scratch, BlockAndTintGetter level, int sectionX, int sectionY,
            int sectionZ) {
        return lookup(scratch, level, sectionX, sectionY, sectionZ, false);
    }

    /** The cell of a section's cells at absolute block coordinates (masked to the section); 0 for null. */
    public static int cellIn(int[] cells, int blockX, int blockY, int blockZ) {
        return cells == null ? 0 : cells[(blockY & 15) << 8 | (blockZ & 15) << 4 | blockX & 15];
    }

    private static int[] lookup(Scratch scratch, BlockAndTintGetter level, int sectionX, int sectionY,
            int sectionZ, boolean budgeted) {
        ClientLevel world = source;
        // Another level (a server level, a virtual render world) has no field here.
        if (world == null || level instanceof Level && level != world) {
            return null;
        }
        long key = SectionPos.asLong(sectionX, sectionY, sectionZ);
        Section held = scratch.section;
        if (held == null || held.dropped || scratch.key != key) {
            held = CACHE.get(key);
            if (held == null) {
                if (budgeted && BUDGET.getAndDecrement() <= 0) {
                    return null;
                }
                held = CACHE.computeIfAbsent(key, k -> new Section());
            }
            scratch.key = key;
            scratch.section = held;
        }
        return held.cells(world, sectionX, sectionY, sectionZ);
    }

    /** Computes a section's cells from the emitters around it; null when no coloured light reaches it. */
    private static int[] build(ClientLevel world, int sectionX, int sectionY, int sectionZ) {
        int minX = sectionX << 4;
        int minY = sectionY << 4;
        int minZ = sectionZ << 4;
        float[] rgb = new float[4096 * 3];
        float[] anim = new float[4096 * 2];
        float[] bright = new float[16];
        for (int level = 1; level < 16; level++) {
            bright[level] = LightColorMath.brightness(level);
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        LightPathFlood.Barriers barriers =
                (x, y, z) -> SubLevelEnclosure.isBarrier(world.getBlockState(probe.set(x, y, z)), world, probe);
        boolean lit = StaticInflow.scanEmitters(world, minX - 16, minY - 16, minZ - 16, minX + 31, minY + 31,
                minZ + 31, cursor, (x, y, z, state, emission) -> {
                    int hue = LightSourceColor.sourceHue(world, cursor, state);
                    if (state.hasBlockEntity()) {
                        remember(cursor.asLong(), emission, hue, false);
                    }
                    // The flood loses a level per face step, so an emitter whose Manhattan distance to
                    // the section is at least its emission cannot reach it.
                    int away = Math.max(0, Math.max(minX - x, x - minX - 15))
                            + Math.max(0, Math.max(minY - y, y - minY - 15))
                            + Math.max(0, Math.max(minZ - z, z - minZ - 15));
                    if (hue == 0 || away >= emission) {
                        return false;
                    }
                    // The flood box is the emitter's reach, clipped to the 3x3x3 sections.
                    int x0 = Math.max(x - emission + 1, minX - 16);
                    int y0 = Math.max(y - emission + 1, minY - 16);
                    int z0 = Math.max(z - emission + 1, minZ - 16);
                    int sizeX = Math.min(x + emission - 1, minX + 31) - x0 + 1;
                    int sizeY = Math.min(y + emission - 1, minY + 31) - y0 + 1;
                    int sizeZ = Math.min(z + emission - 1, minZ + 31) - z0 + 1;
                    int[] levels = LightPathFlood.vanillaFill(x, y, z, emission, x0, y0, z0, sizeX, sizeY, sizeZ,
                            barriers);
                    // An animated slot goes to that slot's weight, a static hue to the linear sum.
                    int slot = AnimatedLightColor.sentinel(hue) ? hue : 0;
                    float red = LightColorMath.linearHue(hue >> 8);
                    float green = LightColorMath.linearHue(hue >> 4);
                    float blue = LightColorMath.linearHue(hue);
                    boolean reached = false;
                    for (int ly = 0; ly < 16; ly++) {
                        int by = minY + ly - y0;
                        if (by < 0 || by >= sizeY) {
                            continue;
                        }
                        for (int lz = 0; lz < 16; lz++) {
                            int bz = minZ + lz - z0;
                            if (bz < 0 || bz >= sizeZ) {
                                continue;
                            }
                            for (int lx = 0; lx < 16; lx++) {
                                int bx = minX + lx - x0;
                                if (bx < 0 || bx >= sizeX) {
                                    continue;
                                }
                                int level = levels[(by * sizeZ + bz) * sizeX + bx];
                                if (level <= 0) {
                                    continue;
                                }
                                int cell = ly << 8 | lz << 4 | lx;
                                if (slot != 0) {
                                    anim[cell * 2 + slot - 1] += bright[level];
                                } else {
                                    rgb[cell * 3] += red * bright[level];
                                    rgb[cell * 3 + 1] += green * bright[level];
                                    rgb[cell * 3 + 2] += blue * bright[level];
                                }
                                reached = true;
                            }
                        }
                    }
                    return reached;
                });
        if (!lit) {
            return null;
        }
        int[] cells = new int[4096];
        for (int cell = 0; cell < 4096; cell++) {
            cells[cell] = LightColorMath.toCell(rgb, cell * 3)
                    | LightColorMath.levelOf(anim[cell * 2]) << 16
                    | LightColorMath.levelOf(anim[cell * 2 + 1]) << 20;
        }
        return cells;
    }

    /** Opens a remesh bracket on this thread: dirty marks raised inside it keep the cache. */
    public static void beginRemesh() {
        REMESH.get()[0]++;
    }

    public static void endRemesh() {
        int[] depth = REMESH.get();
        if (depth[0] > 0) {
            depth[0]--;
        }
    }

    /** Whether this thread is inside a remesh bracket. */
    public static boolean inRemesh() {
        return REMESH.get()[0] > 0;
    }

    /** Drops every cached section that can see this one: those in the 3x3x3 sections around it. */
    public static void invalidate(int sectionX, int sectionY, int sectionZ) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Section held = CACHE.remove(SectionPos.asLong(sectionX + dx, sectionY + dy, sectionZ + dz));
                    if (held != null) {
                        held.drop();
                    }
                }
            }
        }
    }

    /** Drops every cached section that can see the column's sections from minSection up to maxSection. */
    public static void invalidateChunk(int chunkX, int chunkZ, int minSection, int maxSection) {
        for (int sectionY = minSection; sectionY <= maxSection; sectionY++) {
            invalidate(chunkX, sectionY, chunkZ);
        }
    }

    /** Drops every cached section and every remembered emitter. */
    public static void clear() {
        CACHE.values().removeIf(Section::drop);
        synchronized (USED) {
            USED.clear();
        }
    }

    /** The level the field is built from; null when leaving the world. A new level clears the cache. */
    public static void setSource(ClientLevel level) {
        if (level != source) {
            source = level;
            clear();
        }
    }

    /**
     * How far a block change alters coloured light: 0 while the feature is off or when neither the
     * emission nor the hue changed, else the larger emission.
     */
    public static int recoloredReach(BlockState oldState, BlockState newState) {
        if (!ColorLightFeature.isEnabled() || oldState == newState) {
            return 0;
        }
        int before = BlockLight.intrinsicEmission(oldState);
        int after = BlockLight.intrinsicEmission(newState);
        if (before <= 0 && after <= 0 || before == after
                && LightSourceColor.sourceHue(oldState) == LightSourceColor.sourceHue(newState)) {
            return 0;
        }
        return Math.max(before, after);
    }

    /**
     * Remembers the emission and hue of an emitter: 0 when they are what was last used there, else how
     * far the stale light reaches (the larger of the old and new emission).
     */
    public static int staleEmitterReach(BlockPos pos, int emission, int hue) {
        int before = remember(pos.asLong(), emission, hue, true);
        int now = emission > 0 ? emission << 16 | hue & 0xFFFF : 0;
        return before == now ? 0 : Math.max(before >>> 16, emission);
    }

    /**
     * Records an emitter's emission and hue (a build only where nothing is recorded yet, so a change is
     * still seen as stale) and returns the word recorded before.
     */
    private static int remember(long pos, int emission, int hue, boolean replace) {
        int now = emission << 16 | hue & 0xFFFF;
        synchronized (USED) {
            if (!replace) {
                return USED.putIfAbsent(pos, now);
            }
            return emission > 0 ? USED.put(pos, now) : USED.remove(pos);
        }
    }
}
