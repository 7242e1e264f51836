/*
 * Builds a client and a server config, stores each one's generated ModConfigSpec, and registers
 * both with the mod container. NeoForge load and reload events are then routed back to the config
 * object that owns the changed spec. register must run first: until then client() and server()
 * return null, and no event can match a tracked config.
 */
package xyz.telleza.contraptionlights.config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/// Owns this mod's two config specs, read through [#client] and [#server].
@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public final class ContraptionLightsConfigs {

    /**
     * Holds every config that build has created, in build order. route scans it to map an event
     * back to its owner.
     */
    private static final List<ConfigBase> tracked = new ArrayList<>();

    private static ContraptionLightsClientConfig client;
    private static ContraptionLightsServerConfig server;

    private ContraptionLightsConfigs() {
    }

    public static ContraptionLightsClientConfig client() {
        return client;
    }

    public static ContraptionLightsServerConfig server() {
        return server;
    }

    /// Build both specs and register them with the container.
    public static void register(ModLoadingContext context, ModContainer container) {
        client = build(new ContraptionLightsClientConfig());
        server = build(new ContraptionLightsServerConfig());

        container.registerConfig(ModConfig.Type.CLIENT, client.specification);
        container.registerConfig(ModConfig.Type.SERVER, server.specification);
    }

    private static <T extends ConfigBase> T build(T config) {
        // configure runs the lambda against a fresh builder, so registerAll declares the entries,
        // and the right side of the returned pair is the finished spec.
        Pair<T, ModConfigSpec> result = new ModConfigSpec.Builder().configure(builder -> {
            config.registerAll(builder);
            return config;
        });
        config.specification = result.getRight();
        tracked.add(config);
        return config;
    }

    @SubscribeEvent
    public static void onLoad(ModConfigEvent.Loading event) {
        route(event.getConfig(), ConfigBase::onLoad);
    }

    @SubscribeEvent
    public static void onReload(ModConfigEvent.Reloading event) {
        route(event.getConfig(), ConfigBase::onReload);
    }

    private static void route(ModConfig changed, Consumer<ConfigBase> hook) {
        for (ConfigBase config : tracked) {
            // The spec is matched by identity (==), not equality. The first match gets the hook,
            // and an event whose spec matches no tracked config does nothing.
            if (config.specification == changed.getSpec()) {
                hook.accept(config);
                return;
            }
        }
    }
}
