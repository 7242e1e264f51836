/*
 * Client handlers that keep coloured-light state in step with game data and settings. Tag reloads
 * drop cached block and entity colours and flag the palette as changed. Each client tick starts a
 * new colour round and build budget, refreshes the feature, and syncs the Flywheel and Sodium
 * light formats, shader pack and tuning. Any change while a level is loaded rebuilds every chunk.
 */
package xyz.telleza.contraptionlights.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.compat.FlywheelCompat;
import xyz.telleza.contraptionlights.compat.SodiumCompat;
import xyz.telleza.contraptionlights.flywheel.FlywheelColorFormat;
import xyz.telleza.contraptionlights.light.color.ColorLightEngine;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.DynamicLightColor;
import xyz.telleza.contraptionlights.light.color.EntityLightColor;
import xyz.telleza.contraptionlights.light.color.LightSourceColor;
import xyz.telleza.contraptionlights.sodium.SodiumColorFormat;

@EventBusSubscriber(modid = ContraptionLights.MODID, value = Dist.CLIENT)
public final class ColoredLightClientEvents {

    private ColoredLightClientEvents() {
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        LightSourceColor.clear();
        EntityLightColor.clear();

        ColorLightFeature.markPaletteChanged();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Round and budget are reset at the start of the tick, before anything can build colour
        // data this tick.
        DynamicLightColor.beginRound();
        ColorLightEngine.resetBuildBudget();

        Minecraft minecraft = Minecraft.getInstance();
        ColorLightFeature.refresh();

        // Each result is stored in a local before the check below, so every sync runs even when an
        // earlier one has already asked for a rebuild.
        boolean flywheel = syncFlywheelFormat(minecraft);
        boolean pack = ColorLightFeature.refreshShaderPack();
        boolean tuning = ColorLightFeature.consumeTuningChange();

        boolean sodium = syncSodiumFormat(minecraft);

        // allChanged rebuilds all chunk sections, which the new vertex format, pack or tuning
        // needs; it is skipped when no level is loaded.
        if ((sodium || flywheel || pack || tuning) && minecraft.levelRenderer != null && minecraft.level != null)
            minecraft.levelRenderer.allChanged();
    }

    private static boolean syncFlywheelFormat(Minecraft minecraft) {
        if (!FlywheelCompat.isLoaded() || !FlywheelCompat.hasWorldLightSupport()) return false;

        // Nothing to do while Flywheel's extended format already matches whether coloured light is
        // configured.
        if (ColorLightFeature.isConfigured() == FlywheelColorFormat.isExtended()) return false;

        FlywheelColorFormat.apply();
        FlywheelColorFormat.reloadPrograms();

        // Programs are reloaded even without a level, but a chunk rebuild is only requested when
        // one is loaded.
        return minecraft.level != null;
    }

    private static boolean syncSodiumFormat(Minecraft minecraft) {
        if (!SodiumCompat.isLoaded()) return false;

        boolean wanted = ColorLightFeature.isConfigured();
        if (wanted == ColorLightFeature.isSodiumFormatExtended()) return false;

        SodiumColorFormat.apply();

        // Reports a change only if apply really brought the format to the wanted state, so a
        // switch that did not take triggers no rebuild.
        return minecraft.level != null && ColorLightFeature.isSodiumFormatExtended() == wanted;
    }
}
