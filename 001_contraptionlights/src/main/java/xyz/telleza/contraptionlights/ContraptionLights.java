/*
 * Mod entry point that wires startup work onto the mod event bus. The constructor registers the
 * common-setup and payload listeners and the configs. On the client, when Veil is present, it also
 * registers the sub-level light type, and the world light type unless VeilCompat reports it
 * blocked by Iris. Common setup then queues Create movement behaviour registration when Create is
 * loaded.
 */
package xyz.telleza.contraptionlights;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

import xyz.telleza.contraptionlights.compat.CreateCompat;
import xyz.telleza.contraptionlights.compat.VeilCompat;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.create.CreateIntegration;
import xyz.telleza.contraptionlights.server.ServerLightBlockEvents;
import xyz.telleza.contraptionlights.veil.sublevel.SubLevelLightType;
import xyz.telleza.contraptionlights.veil.world.WorldLightType;

@Mod(ContraptionLights.MODID)
public class ContraptionLights {

    public static final String MODID = "contraptionlights";
    public static final String NAME = "Contraption Lights";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ContraptionLights(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(ServerLightBlockEvents::registerPayloads);

        ContraptionLightsConfigs.register(ModLoadingContext.get(), modContainer);

        if (FMLEnvironment.dist.isClient() && VeilCompat.isLoaded()) {
            SubLevelLightType.register(modEventBus);

            if (!VeilCompat.isBlockedByIris())
                WorldLightType.register(modEventBus);
        }
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        if (CreateCompat.isLoaded()) {
            // enqueueWork defers the registration to the main thread after the parallel setup
            // phase, instead of running it on the setup worker thread.
            event.enqueueWork(CreateIntegration::registerMovementBehaviour);
        }
    }
}
