package xyz.telleza.contraptionlights.sable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import xyz.telleza.contraptionlights.compat.LambCompat;
import xyz.telleza.contraptionlights.lamb.LdlEntityLightSources;
import xyz.telleza.contraptionlights.light.LightSpace;

/**
 * Seals an entity's lightmap inside a sub-level's enclosed interior: the entity's light probe is
 * resolved to a plot cell via {@link LightSpace}, and the block channel is taken from that plot
 * position instead of the world position. Entities outside any enclosed interior keep their
 * lightmap untouched.
 */
public final class SubLevelEntityLight {

    /**
     * One scratch array per thread, reused across calls, so concurrent callers never overwrite
     * each other's plot coords.
     */
    private static final ThreadLocal<int[]> PLOT = ThreadLocal.withInitial(() -> new int[3]);

    private SubLevelEntityLight() {}

    /**
     * Return {@code lightmap} with the block channel replaced by the light at the entity's plot
     * cell (raised to any dynamic light found there), or unchanged if the entity is not inside an
     * enclosed sub-level space.
     */
    public static int seal(int lightmap, Entity entity, float partialTick) {
        Level level = entity.level();
        if (level == null) return lightmap;
        Vec3 p = entity.getLightProbePosition(partialTick);
        int[] plot = PLOT.get();
        // When non-zero, resolve has written the plot block coords into plot[0..2].
        long space = LightSpace.resolve(p.x, p.y, p.z, plot);
        // Not inside an enclosed space — leave the lightmap untouched.
        if (space == 0) return lightmap;

        // Read the block channel at the plot position, then let a brighter dynamic light win,
        // sampled within the resolved space.
        int blockLight = level.getBrightness(LightLayer.BLOCK, new BlockPos(plot[0], plot[1], plot[2]));
        if (LambCompat.isLoaded()) {
            // The previous query space is restored in finally, so a throwing or nested sample
            // cannot leave this space active.
            long previous = LightSpace.beginQuery(space);
            try {
                // Dynamic light is sampled at the floored world position, not at the plot
                // position.
                int dynamic = (int) LdlEntityLightSources.sampleAt(Mth.floor(p.x), Mth.floor(p.y), Mth.floor(p.z));
                if (dynamic > blockLight) blockLight = dynamic;
            } finally {
                LightSpace.endQuery(previous);
            }
        }

        // Pack into the lightmap's block channel (bits 4-7), keep everything else.
        return (lightmap & ~0xF0) | ((Math.min(blockLight, 15) & 0xF) << 4);
    }
}
