package xyz.telleza.contraptionlights.light.color;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Marks {@code LevelRenderer} sections dirty so coloured light gets re-meshed after light changes. Calls are
 * no-ops without a renderer.
 */
public final class ColorLightRefresh {
    // Last known hue per auxiliary emitter position, so only real hue changes trigger a re-mesh.
    private static final Long2IntOpenHashMap AUX_HUE = new Long2IntOpenHashMap();
    /**
     * Upper bound on sections for aroundBox. A larger box is ignored entirely rather than partly
     * marked.
     */
    private static final int MAX_BOX_SECTIONS = 4_096;

    static {
        // -1 is never stored: hues are 0..0xFFF and slots become -2 or -3, so an unseen position
        // always counts as changed.
        AUX_HUE.defaultReturnValue(-1);
    }

    private ColorLightRefresh() {}

    /**
     * Marks every section intersecting a {@code reach}-block box around {@code pos} dirty and queues it for
     * a kinetic relight.
     */
    public static void around(@Nullable LevelRenderer renderer, BlockPos pos, final int reach) {
        if (renderer == null || reach <= 0) {
            return;
        }
        // Floor division by 16. For example, x = 20 with reach 15 spans blocks 5..35, which is
        // sections 0..2.
        final int minSectionX = SectionPos.blockToSectionCoord(pos.getX() - reach);
        final int minSectionY = SectionPos.blockToSectionCoord(pos.getY() - reach);
        final int minSectionZ = SectionPos.blockToSectionCoord(pos.getZ() - reach);
        final int maxSectionX = SectionPos.blockToSectionCoord(pos.getX() + reach);
        final int maxSectionY = SectionPos.blockToSectionCoord(pos.getY() + reach);
        final int maxSectionZ = SectionPos.blockToSectionCoord(pos.getZ() + reach);
        // endRemesh runs in finally so remesh mode always closes. commit runs only when every
        // section was added.
        ColorLightEngine.beginRemesh();
        try {
            for (int sectionX = minSectionX; sectionX <= maxSectionX; sectionX++) {
                for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                    for (int sectionZ = minSectionZ; sectionZ <= maxSectionZ; sectionZ++) {
                        renderer.setSectionDirty(sectionX, sectionY, sectionZ);
                        ColorKineticRelight.add(sectionX, sectionY, sectionZ);
                    }
                }
            }
        } finally {
            ColorLightEngine.endRemesh();
        }
        ColorKineticRelight.commit();
    }

    /** {@link #around(LevelRenderer, BlockPos, int)} with the client's level renderer. */
    public static void around(BlockPos pos, int reach) {
        around(Minecraft.getInstance().levelRenderer, pos, reach);
    }

    /**
     * Marks every section intersecting a block box dirty. Does nothing for an empty box or one spanning more
     * than {@link #MAX_BOX_SECTIONS} sections.
     */
    public static void aroundBox(final int minX, final int minY, final int minZ,
                                 final int maxX, final int maxY, final int maxZ) {
        LevelRenderer renderer = Minecraft.getInstance().levelRenderer;
        if (renderer == null || maxX < minX || maxY < minY || maxZ < minZ) {
            return;
        }
        final int minSectionX = SectionPos.blockToSectionCoord(minX);
        final int minSectionY = SectionPos.blockToSectionCoord(minY);
        final int minSectionZ = SectionPos.blockToSectionCoord(minZ);
        final int maxSectionX = SectionPos.blockToSectionCoord(maxX);
        final int maxSectionY = SectionPos.blockToSectionCoord(maxY);
        final int maxSectionZ = SectionPos.blockToSectionCoord(maxZ);
        // The product is taken in long so an extreme box cannot overflow before the cap check.
        long sections = (long) (maxSectionX - minSectionX + 1) * (maxSectionY - minSectionY + 1) * (maxSectionZ - minSectionZ + 1);
        if (sections > MAX_BOX_SECTIONS) {
            return;
        }
        ColorLightEngine.beginRemesh();
        try {
            for (int sectionX = minSectionX; sectionX <= maxSectionX; sectionX++) {
                for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                    for (int sectionZ = minSectionZ; sectionZ <= maxSectionZ; sectionZ++) {
                        renderer.setSectionDirty(sectionX, sectionY, sectionZ);
                        ColorKineticRelight.add(sectionX, sectionY, sectionZ);
                    }
                }
            }
        } finally {
            ColorLightEngine.endRemesh();
        }
        ColorKineticRelight.commit();
    }

    /**
     * Marks the sections within {@code reach} blocks of each position dirty; overlapping sections are marked
     * once.
     */
    public static void aroundAll(LongCollection positions, final int reach) {
        LevelRenderer renderer = Minecraft.getInstance().levelRenderer;
        if (renderer == null || positions.isEmpty() || reach <= 0) {
            return;
        }
        // Sections are collected into a set first, so overlapping boxes mark each section once.
        LongOpenHashSet sections = new LongOpenHashSet();
        LongIterator keys = positions.iterator();
        while (keys.hasNext()) {
            long key = keys.nextLong();
            int minSectionX = SectionPos.blockToSectionCoord(BlockPos.getX(key) - reach);
            int minSectionY = SectionPos.blockToSectionCoord(BlockPos.getY(key) - reach);
            int minSectionZ = SectionPos.blockToSectionCoord(BlockPos.getZ(key) - reach);
            int maxSectionX = SectionPos.blockToSectionCoord(BlockPos.getX(key) + reach);
            int maxSectionY = SectionPos.blockToSectionCoord(BlockPos.getY(key) + reach);
            int maxSectionZ = SectionPos.blockToSectionCoord(BlockPos.getZ(key) + reach);
            for (int sx = minSectionX; sx <= maxSectionX; sx++) {
                for (int sy = minSectionY; sy <= maxSectionY; sy++) {
                    for (int sz = minSectionZ; sz <= maxSectionZ; sz++) {
                        sections.add(SectionPos.asLong(sx, sy, sz));
                    }
                }
            }
        }
        LongIterator marked = sections.iterator();
        ColorLightEngine.beginRemesh();
        try {
            while (marked.hasNext()) {
                long section = marked.nextLong();
                int sx = SectionPos.x(section);
                int sy = SectionPos.y(section);
                int sz = SectionPos.z(section);
                renderer.setSectionDirty(sx, sy, sz);
                ColorKineticRelight.add(sx, sy, sz);
            }
        } finally {
            ColorLightEngine.endRemesh();
        }
        ColorKineticRelight.commit();
    }

    /**
     * Re-meshes around a block entity whose emission or hue may have changed in place, using the reach the
     * engine reports for stale light from that emitter.
     */
    public static void emissionChanged(Level level, BlockPos pos) {
        if (level == null || pos == null || !ColorLightFeature.isEnabled()) {
            return;
        }
        int emission;
        int hue;
        try {
            BlockState state = level.getBlockState(pos);
            if (!state.hasBlockEntity()) {
                return;
            }
            emission = state.getLightEmission(level, pos);
            // The colour is looked up only for an emitting block. A dark one reports hue 0.
            hue = emission > 0 ? LightSourceColor.sourceHue(level, pos, state) : 0;
        } catch (RuntimeException exception) {
            return;
        }
        // The engine decides how far stale light from this emitter reaches. A non-positive reach
        // means nothing needs re-meshing.
        int reach = ColorLightEngine.staleEmitterReach(pos, emission, hue);
        if (reach <= 0) {
            return;
        }
        // The emitter's own section is invalidated before its neighbourhood is marked dirty.
        ColorLightEngine.invalidate(
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getY()),
                SectionPos.blockToSectionCoord(pos.getZ()));
        around(Minecraft.getInstance().levelRenderer, pos.immutable(), reach);
    }

    /**
     * Re-meshes around an auxiliary emitter when its hue (or animated slot) differs from the last one seen at
     * that position.
     */
    public static void auxLightChanged(final Level level, final BlockPos pos, final int reach) {
        if (reach <= 0 || !ColorLightFeature.isEnabled()) {
            return;
        }
        final BlockPos at = pos.immutable();
        int slot = LightSourceColor.animatedSlot(level, at, level.getBlockState(at));
        // Animated slots are stored as negative values so they never collide with a static hue.
        final int encoded = slot != 0 ? -1 - slot : ColorLightPayload.hueOf(LightSourceColor.of(level, at, level.getBlockState(at)));
        // The lookup and the store share one lock, so only one caller reports a given change and
        // re-meshes.
        synchronized (AUX_HUE) {
            if (AUX_HUE.get(at.asLong()) == encoded) {
                return;
            }

            AUX_HUE.put(at.asLong(), encoded);
        }

        // Invalidation and re-meshing run outside the lock.
        ColorLightEngine.invalidate(SectionPos.blockToSectionCoord(at.getX()),
                SectionPos.blockToSectionCoord(at.getY()), SectionPos.blockToSectionCoord(at.getZ()));
        around(Minecraft.getInstance().levelRenderer, at, reach);
    }

    /** Forgets all remembered auxiliary hues. */
    public static void clear() {
        synchronized (AUX_HUE) {
            AUX_HUE.clear();
        }
    }
}
