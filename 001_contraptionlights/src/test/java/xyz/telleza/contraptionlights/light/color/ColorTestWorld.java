package xyz.telleza.contraptionlights.light.color;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModLoader;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

/** Shared set-up for the coloured-light tests: the host, the colour toggle, definitions and a client world. */
public final class ColorTestWorld {
    private static boolean wasEnabled;

    private ColorTestWorld() {
    }

    /** Starts the host (registries first: the block stand-ins need them initialised before Blocks). */
    public static void start() {
        BuiltInRegistries.BLOCK.getClass();
        TestHost.start();
    }

    /** Turns coloured light on in the client config and mirrors it into the feature. */
    public static void enable() {
        wasEnabled = ContraptionLightsConfigs.client().enableColoredLight.get();
        ContraptionLightsConfigs.client().enableColoredLight.set(true);
        ColorLightFeature.refresh();
    }

    /** Restores the toggle, leaves the world and drops every definition loaded. */
    public static void restore() {
        leave();
        load();
        ContraptionLightsConfigs.client().enableColoredLight.set(wasEnabled);
        ColorLightFeature.refresh();
    }

    /** Runs the colour-definition reload listener the mod registered, over the given JSON files. */
    public static void load(String... files) {
        PreparableReloadListener listener = ModLoader.RELOAD_LISTENERS.getListeners().stream()
                .filter(l -> l.getClass().getEnclosingClass() == LightColorDefinitions.class)
                .findFirst().orElseThrow();
        ResourceManager manager = (path, filter) -> {
            Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
            for (int i = 0; i < files.length; i++) {
                byte[] bytes = files[i].getBytes(StandardCharsets.UTF_8);
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath("colourtest", path + "/file" + i + ".json");
                if (filter.test(id)) {
                    found.put(id, new Resource(() -> new ByteArrayInputStream(bytes)));
                }
            }
            return found;
        };
        listener.reload(manager);
    }

    /** A fresh client level, set as the client's level and as the colour field's source. */
    public static ClientLevel enter() {
        ClientLevel level = new ClientLevel();
        Minecraft.getInstance().level = level;
        ColorLightEngine.setSource(level);
        Minecraft.getInstance().levelRenderer.allChanged();
        return level;
    }

    public static void leave() {
        Minecraft.getInstance().level = null;
        ColorLightEngine.setSource(null);
        ColorLightRefresh.clear();
    }

    public static BlockState place(ClientLevel level, int x, int y, int z, Block block) {
        BlockState state = block.defaultBlockState();
        level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_ALL);
        return state;
    }

    /** The RGB444 hue of the cell word at a block of the field. */
    public static int cellHue(ClientLevel level, int x, int y, int z) {
        return ColorLightEngine.cellAt(ColorLightEngine.scratch(), level, x, y, z) & 0xFFF;
    }
}
