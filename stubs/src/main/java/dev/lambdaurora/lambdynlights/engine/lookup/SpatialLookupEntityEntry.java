// Stand-in for LambDynamicLights' SpatialLookupEntityEntry: only the members this project calls.
package dev.lambdaurora.lambdynlights.engine.lookup;

import dev.lambdaurora.lambdynlights.engine.source.EntityDynamicLightSource;

import net.minecraft.core.BlockPos;

public record SpatialLookupEntityEntry(EntityDynamicLightSource source) {
    /** 15 levels over a 7.75-block reach. */
    private static final double FALLOFF_RATIO = 15.0 / 7.75;

    public double getDynamicLightLevel(BlockPos pos) {
        double dx = pos.getX() + 0.5 - this.source.getDynamicLightX();
        double dy = pos.getY() + 0.5 - this.source.getDynamicLightY();
        double dz = pos.getZ() + 0.5 - this.source.getDynamicLightZ();
        double light = this.source.getLuminance() - Math.sqrt(dx * dx + dy * dy + dz * dz) * FALLOFF_RATIO;
        return Math.max(0.0, Math.min(15.0, light));
    }
}
