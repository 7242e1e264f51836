/*
 * Routes game events into the light managers. Client-side entity join and leave feed the
 * contraption tracker. Each client level tick runs the light pipeline in a fixed order, and server
 * level ticks drive the Sable server light block manager. Client level load and unload wipe
 * per-world manager state, so nothing carries over between worlds; load also reports setup state
 * from the client config. Calls into optional mods sit behind their compat checks, so a missing
 * mod's classes are not reached.
 */
package xyz.telleza.contraptionlights;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import xyz.telleza.contraptionlights.compat.CreateCompat;
import xyz.telleza.contraptionlights.compat.FlywheelCompat;
import xyz.telleza.contraptionlights.compat.LambCompat;
import xyz.telleza.contraptionlights.compat.SableCompat;
import xyz.telleza.contraptionlights.compat.VeilCompat;
import xyz.telleza.contraptionlights.config.ContraptionLightsClientConfig;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.config.LightTuning;
import xyz.telleza.contraptionlights.lamb.ContraptionLightTracker;
import xyz.telleza.contraptionlights.lamb.ContraptionWorldLightManager;
import xyz.telleza.contraptionlights.lamb.ExternalBehaviorLights;
import xyz.telleza.contraptionlights.lamb.LdlEntityLightSources;
import xyz.telleza.contraptionlights.lamb.MovingLightBehavior;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.occlusion.LightPaths;
import xyz.telleza.contraptionlights.sable.SableServerLightBlockManager;
import xyz.telleza.contraptionlights.sable.SableSubLevelLightManager;
import xyz.telleza.contraptionlights.sable.SableWorldToSubLightManager;
import xyz.telleza.contraptionlights.sable.SubLevelBeaconBeams;
import xyz.telleza.contraptionlights.veil.VeilLightManager;

@EventBusSubscriber
public class DynamicLightEventHandler {

    @SubscribeEvent
    public static void onEntityJoinWorld(EntityJoinLevelEvent event) {
        // Only client-side joins are tracked; the server's copy of an entity never reaches the
        // tracker.
        if (!event.getLevel().isClientSide()) return;

        if (CreateCompat.isLoaded()) {
            ContraptionLightTracker.onEntityJoin(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveWorld(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide()) return;

        if (CreateCompat.isLoaded()) {
            ContraptionLightTracker.onEntityLeave(event.getEntity());
        }
    }

    /**
     * Runs after the level has ticked. The client branch depends on its call order, and the server
     * branch only serves Sable.
     */
    @SubscribeEvent
    public static void onTick(LevelTickEvent.Post event) {
        if (event.getLevel().isClientSide()) {
            // Refreshed first and without a compat guard, so every manager below reads this tick's
            // tuning values.
            LightTuning.refresh();

            if (LambCompat.isLoaded()) {
                // Wall changes drop the light paths they touch before any source builds its paths.
                LightPaths.tick();
                // Colour sources are refreshed only while coloured light is enabled, and before
                // the trackers tick; entity sources also while paths are active, to build theirs.
                if (ColorLightFeature.isEnabled() || LightPaths.active()) {
                    LdlEntityLightSources.refresh();
                }
                if (ColorLightFeature.isEnabled()) {
                    ExternalBehaviorLights.refresh();
                }
                if (CreateCompat.isLoaded()) {
                    ContraptionLightTracker.onClientTick(event.getLevel());
                }
                // The world light manager can run without Create when Flywheel has world light
                // support, and both reset and tick use this same condition.
                if (CreateCompat.isLoaded() || FlywheelCompat.hasWorldLightSupport()) {
                    ContraptionWorldLightManager.onClientTick(event.getLevel());
                }
                if (SableCompat.isLoaded()) {
                    SableSubLevelLightManager.onClientTick(event.getLevel());
                    SableWorldToSubLightManager.onClientTick(event.getLevel());
                    SubLevelBeaconBeams.onClientTick(event.getLevel());
                }
                // After the managers, so the structures they added this tick get paths too.
                MovingLightBehavior.buildPaths();
            }
            if (VeilCompat.isLoaded()) {
                VeilLightManager.onClientTick(event.getLevel());
            }
        } else if (event.getLevel() instanceof ServerLevel serverLevel && SableCompat.isLoaded()) {
            SableServerLightBlockManager.onServerTick(serverLevel);
        }
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        // The event carries a LevelAccessor; the pattern match both filters to real levels and
        // gives access to isClientSide.
        if (event.getLevel() instanceof Level level && level.isClientSide()) {
            resetState();

            ContraptionLightsClientConfig config = ContraptionLightsConfigs.client();
            // client() may return null, in which case setup reporting is simply skipped.
            if (config != null)
                config.reportSetupState();
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof Level level && level.isClientSide()) {
            resetState();
        } else if (event.getLevel() instanceof ServerLevel serverLevel && SableCompat.isLoaded()) {
            SableServerLightBlockManager.onLevelUnload(serverLevel);
        }
    }

    /**
     * Clears the per-world state that the tick handlers fill, under the same compat guards as
     * onTick so only loaded integrations are touched. Called on both load and unload, so a world
     * never starts with lights left from the previous one.
     */
    private static void resetState() {
        if (CreateCompat.isLoaded()) ContraptionLightTracker.reset();
        if (LambCompat.isLoaded()) {
            // Light paths are cleared before the managers that own the sources those paths were
            // built for.
            LightPaths.clear();
            if (CreateCompat.isLoaded() || FlywheelCompat.hasWorldLightSupport())
                ContraptionWorldLightManager.reset();
            if (SableCompat.isLoaded()) {
                SableSubLevelLightManager.reset();
                SableWorldToSubLightManager.reset();
                SubLevelBeaconBeams.reset();
            }
        }
        if (VeilCompat.isLoaded()) VeilLightManager.clear();
    }
}
