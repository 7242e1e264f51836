package xyz.telleza.contraptionlights.sable;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

/** Sub-level entity-membership checks, kept here so Sable symbols resolve lazily. */
public final class SubLevelMembership {

    private SubLevelMembership() {}

    /** True when the entity is on a sub-level (contained by it, or tracking/riding it). */
    public static boolean isOnSubLevel(Entity entity) {
        // Shares hostSubLevelId's lookup order, so any failure there also counts as not on a
        // sub-level.
        return hostSubLevelId(entity) != null;
    }

    /**
     * The UUID of the sub-level that {@code entity} is on, or {@code null} if it's in the open
     * world. Prefers the containing sub-level and falls back to the tracking or vehicle sub-level.
     */
    public static UUID hostSubLevelId(Entity entity) {
        try {
            SubLevel sl = Sable.HELPER.getContaining(entity);
            // Used only when no sub-level contains the entity.
            if (sl == null) sl = Sable.HELPER.getTrackingOrVehicleSubLevel(entity);
            return sl != null ? sl.getUniqueId() : null;
        } catch (Throwable t) {
            return null; // Sable classes absent or API drift -> treat as "not on a sub-level"
        }
    }
}
