/*
 * Follows contraption entities as they join and leave the client level and drives the registry
 * once per client tick. Entities whose contraption is still null wait in awaiting until it
 * appears, then get a behavior. Each tick also reacts to the config toggle by tearing down or
 * rebuilding all behaviors. While lighting is on, the tick gathers the relight set and host light
 * snapshot from every tracked entity and publishes both.
 */
package xyz.telleza.contraptionlights.lamb;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import xyz.telleza.contraptionlights.compat.LambCompat;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

public final class ContraptionLightTracker {
    private static final List<AbstractContraptionEntity> tracked = new ArrayList<>();
    private static final List<AbstractContraptionEntity> awaiting = new ArrayList<>();
    /**
     * Config value as of the previous tick; a difference from the current value triggers a rebuild
     * or a teardown.
     */
    private static boolean lightingWasOn = ContraptionLightsConfigs.client().isLambContraption();
    private static final SubLevelHostLightSnapshot.Builder hostLight = new SubLevelHostLightSnapshot.Builder();
    /**
     * Not final, because it is replaced whenever the previous set is handed to HostKineticRelight.
     */
    private static LongOpenHashSet hostRelight = new LongOpenHashSet();

    private ContraptionLightTracker() {
    }

    public static void onEntityJoin(Entity entity) {
        if (entity instanceof AbstractContraptionEntity contraption) {
            tracked.add(contraption);
            // Entities are tracked even while lighting is off, so a later toggle can acquire them.
            if (ContraptionLightsConfigs.client().isLambContraption()) acquire(contraption);
        }
    }

    public static void onEntityLeave(Entity entity) {
        if (entity instanceof AbstractContraptionEntity contraption) {
            tracked.remove(contraption);
            awaiting.remove(contraption);
            // Registry calls are skipped unless LambCompat reports LambDynLights as loaded.
            if (LambCompat.isLoaded()) ContraptionLightRegistry.remove(contraption);
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later joins and leaves.
     */
    public static List<AbstractContraptionEntity> getTrackedContraptions() {
        return tracked;
    }

    public static void onClientTick(Level level) {
        // Entries leave awaiting only once their contraption exists; the registry may still store
        // nothing if it has no emitting blocks.
        for (Iterator<AbstractContraptionEntity> iterator = awaiting.iterator(); iterator.hasNext(); ) {
            AbstractContraptionEntity contraption = iterator.next();
            if (contraption.getContraption() != null) {
                ContraptionLightRegistry.add(contraption);
                iterator.remove();
            }
        }

        boolean lightingOn = ContraptionLightsConfigs.client().isLambContraption();
        if (lightingOn != lightingWasOn) {
            lightingWasOn = lightingOn;
            // Turning lighting on re-acquires every tracked entity. Turning it off drops every
            // behavior and clears both published states.
            if (lightingOn) {
                tracked.forEach(ContraptionLightTracker::acquire);
            } else {
                awaiting.clear();
                tracked.forEach(ContraptionLightRegistry::remove);
                HostKineticRelight.clear();
                SubLevelHostLightSnapshot.clear();
            }
        }

        if (lightingOn) {
            hostRelight.clear();
            // Both collectors start empty each tick, so the published snapshot reflects only this
            // tick's contraptions on sub-levels.
            hostLight.clear();
            for (AbstractContraptionEntity contraption : tracked) {
                ContraptionLightRegistry.refreshProjected(contraption, hostRelight, hostLight);
            }
            boolean handedOff = !hostRelight.isEmpty();
            HostKineticRelight.publish(hostRelight);
            // A non-empty set now belongs to the relight queue, so start a fresh one.
            if (handedOff) hostRelight = new LongOpenHashSet();
            SubLevelHostLightSnapshot.publish(hostLight);
        }
    }

    public static void reset() {
        tracked.clear();
        awaiting.clear();
        if (LambCompat.isLoaded()) ContraptionLightRegistry.clear();
        HostKineticRelight.clear();
        SubLevelHostLightSnapshot.clear();
    }

    private static void acquire(AbstractContraptionEntity contraption) {
        if (contraption.getContraption() != null) {
            ContraptionLightRegistry.add(contraption);
        } else if (!awaiting.contains(contraption)) {
            awaiting.add(contraption);
        }
    }
}
