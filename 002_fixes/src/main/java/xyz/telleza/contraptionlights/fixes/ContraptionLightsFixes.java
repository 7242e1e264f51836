/*
 * Defines the mod's entry point, exposing its id and one public logger.
 */
package xyz.telleza.contraptionlights.fixes;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NeoForge instantiates this class for {@link #MODID}.
 */
@Mod(ContraptionLightsFixes.MODID)
public final class ContraptionLightsFixes {
    public static final String MODID = "contraptionlightsfixes";
    /**
     * Public and static, so any code can log under this one name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("ContraptionLightsFixes");

    /**
     * NeoForge passes the mod's event bus in when it creates the instance.
     */
    public ContraptionLightsFixes(final IEventBus modEventBus) {
    }
}
