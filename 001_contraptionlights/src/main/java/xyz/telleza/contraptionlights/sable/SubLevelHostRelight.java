/*
 * Finds the sub-level that contains, tracks or carries a contraption entity and works in 16-block
 * section coordinates. The entity box, grown by REACH, is clamped to the plot bounds. Each
 * compiled render section in that range is marked dirty and its packed position is added to the
 * caller's set. Empty ranges, ranges over MAX_SECTIONS, and sub-levels without a plot, render data
 * or a ready plot scan are skipped.
 */
package xyz.telleza.contraptionlights.sable;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * Marks the already-compiled render sections of a contraption's host sub-level near the
 * contraption dirty, and collects their positions for relighting.
 */
public final class SubLevelHostRelight {

    /**
     * Blocks added to every side of the entity box before it is turned into sections.
     */
    private static final double REACH = 15.0;
    /**
     * A footprint over this many sections marks nothing at all, rather than a part of it.
     */
    private static final int MAX_SECTIONS = 512;

    private SubLevelHostRelight() {}

    /**
     * Adds to relightOut without clearing it, so entries from earlier calls stay.
     */
    public static void markContraptionFootprint(AbstractContraptionEntity entity, LongSet relightOut) {
        try {
            SubLevel host = Sable.HELPER.getContaining(entity);
            if (host == null) host = Sable.HELPER.getTrackingOrVehicleSubLevel(entity);
            if (!(host instanceof ClientSubLevel subLevel)) return;
            LevelPlot plot = subLevel.getPlot();
            SubLevelRenderData renderData = subLevel.getRenderData();
            // Skip sub-levels whose plot scan is not ready yet.
            if (plot == null || renderData == null || !SubLevelPlotScan.isReady(plot)) return;

            AABB box = entity.getBoundingBox().inflate(REACH);
            BoundingBox3ic bounds = plot.getBoundingBox();
            // Shifting by 4 floors toward negative infinity, so -1 >> 4 is -1 (plain division by
            // 16 would give 0).
            int sMinX = Math.max(bounds.minX() >> 4, Mth.floor(box.minX) >> 4);
            int sMinY = Math.max(bounds.minY() >> 4, Mth.floor(box.minY) >> 4);
            int sMinZ = Math.max(bounds.minZ() >> 4, Mth.floor(box.minZ) >> 4);
            int sMaxX = Math.min(bounds.maxX() >> 4, Mth.floor(box.maxX) >> 4);
            int sMaxY = Math.min(bounds.maxY() >> 4, Mth.floor(box.maxY) >> 4);
            int sMaxZ = Math.min(bounds.maxZ() >> 4, Mth.floor(box.maxZ) >> 4);
            // Each extent is clamped at zero, so a box outside the plot gives 0. The long product
            // keeps large spans from overflowing, e.g. 3 * 2 * 3 = 18 sections.
            long sectionCount = (long) Math.max(0, sMaxX - sMinX + 1)
                    * Math.max(0, sMaxY - sMinY + 1)
                    * Math.max(0, sMaxZ - sMinZ + 1);
            if (sectionCount <= 0 || sectionCount > MAX_SECTIONS) return;

            for (int sx = sMinX; sx <= sMaxX; sx++) {
                for (int sy = sMinY; sy <= sMaxY; sy++) {
                    for (int sz = sMinZ; sz <= sMaxZ; sz++) {
                        if (renderData.isSectionCompiled(sx, sy, sz)) {
                            renderData.setDirty(sx, sy, sz, false);
                            relightOut.add(SectionPos.asLong(sx, sy, sz));
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Optional crossmod: never break contraption rendering because of host relight marks.
        }
    }
}
