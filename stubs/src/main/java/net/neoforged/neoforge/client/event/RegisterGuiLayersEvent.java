// Stand-in for NeoForge's RegisterGuiLayersEvent: collects the HUD layers, in drawing order.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        // Registering an id twice here moves it to the top and replaces the old layer, where
        // NeoForge rejects a duplicate id.
        layers.remove(id);
        layers.put(id, layer);
    }

    public Map<ResourceLocation, LayeredDraw.Layer> getLayers() {
        return layers;
    }
}
