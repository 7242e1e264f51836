/*
 * Keeps a map from caller-chosen long keys to Veil point-light handles and mirrors each tick's
 * lights into Veil's light renderer. set creates or updates the light for a key, and retainOnly
 * frees those whose keys were not kept. clear frees every handle and gives back the deferred
 * albedo and normal buffers if requestDeferredBuffers asked for them. isAvailable and canRender
 * are checks for callers to make first, since set and requestDeferredBuffers reach the renderer
 * directly.
 */
package xyz.telleza.contraptionlights.veil;

import foundry.veil.Veil;
import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.client.render.dynamicbuffer.DynamicBufferType;
import foundry.veil.api.client.render.light.data.PointLightData;
import foundry.veil.api.client.render.light.renderer.LightRenderHandle;
import foundry.veil.api.client.render.light.renderer.LightRenderer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.resources.ResourceLocation;

public final class VeilDelegate {
    /**
     * Names this requester when enabling and disabling the buffers, so both calls must use the
     * same id.
     */
    private static final ResourceLocation BUFFERS = ResourceLocation.fromNamespaceAndPath("contraptionlights", "lights");

    private static final Long2ObjectOpenHashMap<LightRenderHandle<PointLightData>> lights = new Long2ObjectOpenHashMap<>();
    /**
     * Set each time the buffers are requested; it keeps release from disabling buffers that were
     * never enabled.
     */
    private static boolean buffersRequested;

    private VeilDelegate() {
    }

    public static boolean isAvailable() {
        // A missing class surfaces as an Error rather than an Exception, so both are caught.
        try {
            return VeilRenderSystem.renderer() != null
                    && VeilRenderSystem.renderer().getLightRenderer() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Veil's lights are not rendered here while Iris is present. */
    public static boolean canRender() {
        try {
            return !Veil.IRIS;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Asks Veil for the albedo and normal buffers the deferred lights need; released again on clear. */
    public static void requestDeferredBuffers() {
        VeilRenderSystem.renderer().enableBuffers(BUFFERS, DynamicBufferType.ALBEDO, DynamicBufferType.NORMAL);
        buffersRequested = true;
    }

    private static void releaseDeferredBuffers() {
        // The flag is cleared before the call, so a failing disable is not retried.
        if (!buffersRequested) return;
        buffersRequested = false;
        try {
            VeilRenderSystem.renderer().disableBuffers(BUFFERS, DynamicBufferType.ALBEDO, DynamicBufferType.NORMAL);
        } catch (Throwable ignored) {
            // The renderer may already be torn down on exit; the buffers go with it.
        }
    }

    public static void set(long key, double x, double y, double z, float radius, float brightness, float r, float g, float b) {
        LightRenderer renderer = VeilRenderSystem.renderer().getLightRenderer();
        LightRenderHandle<PointLightData> handle = lights.get(key);
        // A handle Veil has invalidated is replaced by a fresh light under the same key. Occlusion
        // is enabled only here, and the update path marks the handle dirty so Veil picks up the
        // new values.
        if (handle == null || !handle.isValid()) {
            PointLightData data = new PointLightData();
            data.setColor(r, g, b);
            data.setRadius(radius);
            data.setBrightness(brightness);
            data.setPosition(x, y, z);
            data.setOcclusionEnabled(true);
            lights.put(key, renderer.addLight(data));
        } else {
            PointLightData data = handle.getLightData();
            data.setPosition(x, y, z);
            data.setColor(r, g, b);
            data.setRadius(radius);
            data.setBrightness(brightness);
            handle.markDirty();
        }
    }

    /**
     * Frees and removes, through the iterator, every handle whose key is not in keep. With an
     * empty set it empties the map but, unlike clear, leaves the buffers requested.
     */
    public static void retainOnly(LongSet keep) {
        ObjectIterator<Long2ObjectMap.Entry<LightRenderHandle<PointLightData>>> it = lights.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            Long2ObjectMap.Entry<LightRenderHandle<PointLightData>> entry = it.next();
            if (keep.contains(entry.getLongKey())) continue;
            LightRenderHandle<PointLightData> handle = entry.getValue();
            if (handle != null) handle.free();
            it.remove();
        }
    }

    public static void clear() {
        for (LightRenderHandle<PointLightData> handle : lights.values()) {
            if (handle != null) handle.free();
        }
        lights.clear();
        releaseDeferredBuffers();
    }

    public static boolean isEmpty() {
        return lights.isEmpty();
    }
}
