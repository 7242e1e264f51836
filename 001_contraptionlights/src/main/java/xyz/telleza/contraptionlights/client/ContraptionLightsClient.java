/*
 * Client-only mod entry that registers NeoForge's generic configuration screen as this mod's
 * config screen, so the mod list can open its settings.
 */
package xyz.telleza.contraptionlights.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import xyz.telleza.contraptionlights.ContraptionLights;

@Mod(value = ContraptionLights.MODID, dist = Dist.CLIENT)
public class ContraptionLightsClient {

    public ContraptionLightsClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
