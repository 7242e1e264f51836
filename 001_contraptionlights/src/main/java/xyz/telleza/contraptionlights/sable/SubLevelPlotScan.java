/*
 * Collects light sources inside a sub-level plot's bounding box into five parallel int arrays.
 * Callers check isReady first, because scan reads the plot's bounds without a null check. scan
 * walks the box one chunk column at a time and records every block whose emission is positive. It
 * then adds the column's off-grid emitters whose cell emits nothing itself. One MutableBlockPos is
 * reused for every position passed to the emission and hue lookups.
 */
package xyz.telleza.contraptionlights.sable;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import xyz.telleza.contraptionlights.light.BlockLight;
import xyz.telleza.contraptionlights.light.OffgridLight;
import xyz.telleza.contraptionlights.light.color.LightSourceColor;

/**
 * Scans a sub-level's plot for light-emitting blocks and off-grid emitters, in sub-level-local
 * coordinates. Call {@link #isReady} before {@link #scan}.
 */
public final class SubLevelPlotScan {
    /** Largest plot volume that is scanned. */
    private static final long MAX_SCAN_VOLUME = 1 << 25;

    /**
     * Only static methods are used, so no instances are created.
     */
    private SubLevelPlotScan() {}

    /** Whether the plot has non-inverted bounds and, for a client sub-level, that it is finalized. */
    public static boolean isReady(LevelPlot plot) {
        if (plot == null) return false;
        // Only client sub-levels must be finalized; any other sub-level skips this check.
        if (plot.getSubLevel() instanceof ClientSubLevel subLevel && !subLevel.isFinalized()) return false;
        BoundingBox3ic bounds = plot.getBoundingBox();
        // Bounds are inclusive, so a box whose min equals its max on an axis is one block wide and
        // still counts as ready.
        return bounds != null && bounds.maxX() >= bounds.minX()
                              && bounds.maxY() >= bounds.minY()
                              && bounds.maxZ() >= bounds.minZ();
    }

    /**
     * Scan {@code plot} for blocks that emit light and for off-grid emitters whose cell emits nothing
     * itself.
     *
     * @return five parallel arrays {@code [x, y, z, luminance, hue]} in sub-level-local coordinates, or
     *         {@code null} when the bounds are inverted or the volume exceeds {@link #MAX_SCAN_VOLUME}
     */
    public static int[][] scan(ClientSubLevel subLevel, LevelPlot plot) {
        BoundingBox3ic bounds = plot.getBoundingBox();

        int minX = bounds.minX(), minY = bounds.minY(), minZ = bounds.minZ();
        int maxX = bounds.maxX(), maxY = bounds.maxY(), maxZ = bounds.maxZ();

        // Spans add one because bounds are inclusive: minX -3 and maxX 4 give 8 blocks. The long
        // math avoids int overflow on huge boxes. The limit is 1 << 25 = 33,554,432, so a
        // 512×256×256 box is scanned, while one more row along any axis returns null.
        long spanX = (long) maxX - minX + 1, spanY = (long) maxY - minY + 1, spanZ = (long) maxZ - minZ + 1;
        if (maxX < minX || maxY < minY || maxZ < minZ || spanX * spanY * spanZ > MAX_SCAN_VOLUME) return null;

        Level level = subLevel.getLevel();

        IntArrayList ox = new IntArrayList(), oy = new IntArrayList(), oz = new IntArrayList();
        IntArrayList ol = new IntArrayList(), oh = new IntArrayList();
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

        // The arithmetic shift floors negative coordinates: -1 >> 4 is -1, so chunk -1 covers
        // -16..-1. The per-chunk X range is then clamped to the box.
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            int chunkMinX = Math.max(minX, chunkX << 4);
            int chunkMaxX = Math.min(maxX, (chunkX << 4) + 15);
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                // With load set to false, chunks that are not at FULL status come back null, and
                // their columns contribute nothing, not even off-grid emitters.
                ChunkAccess chunk = level.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
                if (chunk != null) {
                    int chunkMinZ = Math.max(minZ, chunkZ << 4);
                    int chunkMaxZ = Math.min(maxZ, (chunkZ << 4) + 15);
                    for (int sectionIndex = chunk.getSectionIndex(minY); sectionIndex <= chunk.getSectionIndex(maxY); sectionIndex++) {
                        // The Y range can reach past the chunk's sections, for example below the
                        // world bottom, so out-of-range indices are skipped.
                        if (sectionIndex < 0 || sectionIndex >= chunk.getSectionsCount()) continue;
                        LevelChunkSection section = chunk.getSection(sectionIndex);
                        // Skip sections that cannot hold an emitter.
                        if (section == null || section.hasOnlyAir() || !section.maybeHas(BlockLight::mayEmit)) continue;
                        // Converts section Y to block Y, for example section -4 to block -64, then
                        // clamps the scan to the box.
                        int sectionMinY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
                        int scanMinY = Math.max(minY, sectionMinY);
                        int scanMaxY = Math.min(maxY, sectionMinY + 15);
                        for (int posY = scanMinY; posY <= scanMaxY; posY++) {
                            for (int posX = chunkMinX; posX <= chunkMaxX; posX++) {
                                for (int posZ = chunkMinZ; posZ <= chunkMaxZ; posZ++) {
                                    // Masking gives the coordinate inside the section and also
                                    // works for negatives: -1 & 0xF is 15.
                                    BlockState state = section.getBlockState(posX & 0xF, posY & 0xF, posZ & 0xF);
                                    if (state.isAir()) continue;
                                    int lum = state.getLightEmission(level, scratch.set(posX, posY, posZ));
                                    if (lum <= 0) continue;
                                    ox.add(posX);
                                    oy.add(posY);
                                    oz.add(posZ);
                                    ol.add(lum);
                                    // The hue lookup reuses scratch, which still holds the
                                    // position set for the emission call above.
                                    oh.add(LightSourceColor.sourceHue(level, scratch, state));
                                }
                            }
                        }
                    }

                    // Off-grid emitters count only where the block at their cell emits nothing itself.
                    if (OffgridLight.isPresent()) {
                        for (OffgridLight.Emitter emitter : OffgridLight.emittersIn(level, chunkX, chunkZ, minY, maxY)) {
                            int posX = BlockPos.getX(emitter.pos());
                            int posY = BlockPos.getY(emitter.pos());
                            int posZ = BlockPos.getZ(emitter.pos());
                            // Emitters come back per column, so any outside this chunk's clamped
                            // X/Z slice of the box are dropped.
                            if (posX < chunkMinX || posX > chunkMaxX || posZ < chunkMinZ || posZ > chunkMaxZ) continue;
                            // A cell whose block already emits was recorded by the section loop,
                            // so skipping it here keeps the same cell from being counted twice.
                            if (emitter.emission() <= 0 || level.getBlockState(scratch.set(posX, posY, posZ)).getLightEmission(level, scratch) > 0) continue;
                            ox.add(posX);
                            oy.add(posY);
                            oz.add(posZ);
                            ol.add(emitter.emission());
                            oh.add(LightSourceColor.sourceHue(emitter.state()));
                        }
                    }
                }
            }
        }
        // Index i across all five arrays describes one light. If nothing is found, the arrays are
        // empty rather than null.
        return new int[][]{ox.toIntArray(), oy.toIntArray(), oz.toIntArray(), ol.toIntArray(), oh.toIntArray()};
    }
}
