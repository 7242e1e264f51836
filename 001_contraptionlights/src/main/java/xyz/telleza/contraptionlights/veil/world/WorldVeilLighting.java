package xyz.telleza.contraptionlights.veil.world;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.client.render.light.renderer.LightRenderHandle;
import foundry.veil.api.client.render.light.renderer.LightRenderer;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;

import xyz.telleza.contraptionlights.compat.CreateCompat;
import xyz.telleza.contraptionlights.compat.SableCompat;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.lamb.ContraptionLightTracker;
import xyz.telleza.contraptionlights.light.WrappedBlockLight;
import xyz.telleza.contraptionlights.light.color.AnimatedLightColor;
import xyz.telleza.contraptionlights.light.color.LightSourceColor;
import xyz.telleza.contraptionlights.veil.VeilDelegate;
import xyz.telleza.contraptionlights.veil.sublevel.SubLevelVeilLighting;

/**
 * Places GPU point lights for the light-emitting world blocks <b>around moving structures</b>.
 * For each tracked Create contraption and each Sable sub-level it scans the chunk sections in a box
 * around the structure and registers one {@link WorldLightData} per emitting block, rendered by
 * Veil with colour, brightness and voxel occlusion.
 */
public final class WorldVeilLighting {

    /**
     * Full rescans happen every 10 ticks. The ticks in between only refresh animated colours.
     */
    private static final int SCAN_INTERVAL_TICKS = 10;
    /** Block reach added to a structure's half-extents when scanning. */
    private static final int REACH = 14;
    /** Hard cap on the scanned half-extent around a structure's centre, regardless of its size. */
    private static final int MAX_HALF = 20;
    /** Hard cap on rendered world lights (performance guard). */
    private static final int MAX_LIGHTS = 1024;

    /**
     * Keyed by BlockPos.asLong of the emitting block. At most one handle per position.
     */
    private static final Long2ObjectOpenHashMap<LightRenderHandle<WorldLightData>> lights = new Long2ObjectOpenHashMap<>();
    /** pos -> animated slot for the currently-tracked lights (lets us refresh their colour per tick). */
    private static final Long2IntOpenHashMap animatedSlots = new Long2IntOpenHashMap();
    private static int scanTimer;

    private WorldVeilLighting() {
    }

    /** Refresh the world-light set around structures. */
    public static void onClientTick(Level level) {
        if (!(level instanceof ClientLevel clientLevel)) {
            return;
        }

        boolean enabled = ContraptionLightsConfigs.client().isVeilWorldToStructure()
                && VeilDelegate.isAvailable() && VeilDelegate.canRender();
        // Disabling frees all lights once. clear() also zeroes the timer, so re-enabling rescans
        // on the first tick.
        if (!enabled) {
            if (!lights.isEmpty()) {
                clear();
            }
            return;
        }

        // The pre-decrement means a timer of 0 (from startup or clear()) rescans right away. After
        // a reset to 10, the next 9 ticks only refresh.
        if (--scanTimer > 0) {
            // Between rescans: only the animated lights' colour changes over time, so refresh just
            // those (cheap) rather than re-scanning the world.
            refreshAnimated();
            return;
        }
        scanTimer = SCAN_INTERVAL_TICKS;

        Long2ObjectOpenHashMap<float[]> found = gather(clientLevel);

        float multiplier = ContraptionLightsConfigs.client().luminanceMultiplier.get().floatValue();
        registerLights(found, multiplier);
    }

    /**
     * Collect the emitting blocks around all tracked contraptions and Sable sub-levels, keyed by
     * world position, up to {@link #MAX_LIGHTS}.
     */
    private static Long2ObjectOpenHashMap<float[]> gather(ClientLevel clientLevel) {
        Long2ObjectOpenHashMap<float[]> found = new Long2ObjectOpenHashMap<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        if (CreateCompat.isLoaded()) {
            for (AbstractContraptionEntity contraption : ContraptionLightTracker.getTrackedContraptions()) {
                if (!contraption.isAlive()) {
                    continue;
                }
                AABB box = contraption.getBoundingBox();
                scanRegion(clientLevel, cursor, found,
                        (box.minX + box.maxX) * 0.5, (box.minY + box.maxY) * 0.5, (box.minZ + box.maxZ) * 0.5,
                        box.getXsize() * 0.5, box.getYsize() * 0.5, box.getZsize() * 0.5);
                // The cap is checked after each contraption. scanRegion also stops by itself once
                // found reaches MAX_LIGHTS.
                if (found.size() >= MAX_LIGHTS) {
                    break;
                }
            }
        }

        // Sable sub-levels: scan a cube around each structure centre.
        if (found.size() < MAX_LIGHTS && SableCompat.isLoaded()) {
            SubLevelVeilLighting.forEachStructureCenter((center, radius) -> {
                // The callback cannot break out of the iteration, so each call re-checks the cap.
                if (found.size() < MAX_LIGHTS) {
                    scanRegion(clientLevel, cursor, found, center.x, center.y, center.z, radius, radius, radius);
                }
            });
        }
        return found;
    }

    /**
     * Commit the gathered lights into Veil point lights, reusing the existing handle per position,
     * then free the lights that are no longer present.
     */
    private static void registerLights(Long2ObjectOpenHashMap<float[]> found, float multiplier) {
        LightRenderer renderer = VeilRenderSystem.renderer().getLightRenderer();
        // Rebuilt from found so it only holds positions that still have a light.
        animatedSlots.clear();

        for (Long2ObjectMap.Entry<float[]> e : found.long2ObjectEntrySet()) {
            long key = e.getLongKey();
            float[] v = e.getValue();
            // The slot travels as a float in v[4]. 0 means a static colour.
            if (v[4] != 0.0F) {
                animatedSlots.put(key, (int) v[4]);
            }
            // Centre the point light on the emitter's block.
            BlockPos pos = BlockPos.of(key);
            double wx = pos.getX() + 0.5;
            double wy = pos.getY() + 0.5;
            double wz = pos.getZ() + 0.5;

            // The radius reaches one block past the emission level. Emission 15 gives radius 16
            // and brightness equal to the multiplier. Emission 7 at multiplier 1 gives brightness
            // 0.467.
            float radius = v[3] + 1.0F;
            float brightness = (v[3] / 15.0F) * multiplier;

            LightRenderHandle<WorldLightData> handle = lights.get(key);
            // A handle whose renderer was freed is replaced. put overwrites the stale entry.
            if (handle != null && handle.isValid()) {
                WorldLightData data = handle.getLightData();
                data.setPosition(wx, wy, wz);
                data.setColor(v[0], v[1], v[2]);
                data.setRadius(radius);
                data.setBrightness(brightness);
                handle.markDirty();
            } else {
                WorldLightData data = new WorldLightData();
                data.setColor(v[0], v[1], v[2]);
                data.setRadius(radius);
                data.setBrightness(brightness);
                data.setPosition(wx, wy, wz);
                lights.put(key, renderer.addLight(data));
            }
        }

        // Runs after the loop, so handles reused above are not freed.
        retainOnly(found);
    }

    /**
     * Walk the loaded chunk sections in a box around ({@code cx,cy,cz}) whose half-extents are the given
     * ones plus {@link #REACH}, capped at {@link #MAX_HALF}, and record every light-emitting block.
     * Keys are world positions; values are r, g, b, emission, animated slot (0 = static).
     */
    private static void scanRegion(ClientLevel level, BlockPos.MutableBlockPos cursor,
                                   Long2ObjectOpenHashMap<float[]> found,
                                   double cx, double cy, double cz, double hx, double hy, double hz) {
        // The half-extent is the structure half-size plus REACH, capped. A half-size of 3 scans 17
        // blocks each way, and a half-size of 10 is cut to 20. Only Y is clamped to the build
        // height.
        int minX = (int) Math.floor(cx - Math.min(hx + REACH, MAX_HALF));
        int maxX = (int) Math.floor(cx + Math.min(hx + REACH, MAX_HALF));
        int minY = Math.max((int) Math.floor(cy - Math.min(hy + REACH, MAX_HALF)), level.getMinBuildHeight());
        int maxY = Math.min((int) Math.floor(cy + Math.min(hy + REACH, MAX_HALF)), level.getMaxBuildHeight() - 1);
        int minZ = (int) Math.floor(cz - Math.min(hz + REACH, MAX_HALF));
        int maxZ = (int) Math.floor(cz + Math.min(hz + REACH, MAX_HALF));
        if (minY > maxY) {
            return;
        }

        // >> 4 floors for negatives (-1 >> 4 = -1), so negative coordinates map to the right chunk
        // column.
        for (int cX = minX >> 4; cX <= maxX >> 4; cX++) {
            int bx0 = Math.max(minX, cX << 4);
            int bx1 = Math.min(maxX, (cX << 4) + 15);
            for (int cZ = minZ >> 4; cZ <= maxZ >> 4; cZ++) {
                // With load set to false, chunks that are not loaded come back null and are
                // skipped rather than loaded.
                ChunkAccess chunk = level.getChunk(cX, cZ, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }
                int bz0 = Math.max(minZ, cZ << 4);
                int bz1 = Math.min(maxZ, (cZ << 4) + 15);
                int minSection = chunk.getSectionIndex(minY);
                int maxSection = chunk.getSectionIndex(maxY);
                for (int section = minSection; section <= maxSection; section++) {
                    if (section < 0 || section >= chunk.getSectionsCount()) {
                        continue;
                    }
                    LevelChunkSection chunkSection = chunk.getSection(section);
                    if (chunkSection == null || chunkSection.hasOnlyAir()) {
                        continue;
                    }
                    int sectionMinY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(section));
                    int by0 = Math.max(minY, sectionMinY);
                    int by1 = Math.min(maxY, sectionMinY + 15);
                    for (int y = by0; y <= by1; y++) {
                        for (int x = bx0; x <= bx1; x++) {
                            for (int z = bz0; z <= bz1; z++) {
                                // & 15 gives the in-section coordinate for negatives too, e.g. -1
                                // & 15 = 15.
                                BlockState raw = chunkSection.getBlockState(x & 15, y & 15, z & 15);
                                if (raw.isAir()) {
                                    continue;
                                }
                                // Resolve the state whose light emission applies at this position.
                                BlockState state = WrappedBlockLight.lightState(level, cursor.set(x, y, z), raw);
                                int lum = state.getLightEmission(level, cursor);
                                if (lum <= 0) {
                                    continue;
                                }
                                long key = cursor.asLong();
                                // Regions of nearby structures can overlap. The first record for a
                                // position is kept.
                                if (found.containsKey(key)) {
                                    continue;
                                }
                                // return, not break: reaching the cap ends the whole region scan.
                                if (found.size() >= MAX_LIGHTS) {
                                    return;
                                }
                                // Animated colour if the state has a slot, otherwise the graded static colour.
                                int slot = LightSourceColor.animatedSlot(state);
                                float[] color = slot != 0
                                        ? AnimatedLightColor.color(slot)
                                        : LightSourceColor.graded(LightSourceColor.of(level, cursor, raw));
                                // Layout: r, g, b, emission, slot (0 = static). registerLights
                                // reads these indices.
                                found.put(key, new float[]{color[0], color[1], color[2], lum, slot});
                            }
                        }
                    }
                }
            }
        }
    }

    /** Re-apply the current animated colour to existing animated lights without re-scanning. */
    private static void refreshAnimated() {
        // Nothing to refresh when no tracked light is animated or no animated colour is active.
        if (animatedSlots.isEmpty() || !AnimatedLightColor.any()) {
            return;
        }
        for (Long2IntMap.Entry e : animatedSlots.long2IntEntrySet()) {
            LightRenderHandle<WorldLightData> handle = lights.get(e.getLongKey());
            if (handle == null || !handle.isValid()) {
                continue;
            }
            float[] color = AnimatedLightColor.color(e.getIntValue());
            handle.getLightData().setColor(color[0], color[1], color[2]);
            handle.markDirty();
        }
    }

    /** Free handles for lights no longer present. */
    private static void retainOnly(Long2ObjectOpenHashMap<float[]> wanted) {
        // fastIterator with it.remove() removes entries while iterating without a
        // concurrent-modification failure.
        ObjectIterator<Long2ObjectMap.Entry<LightRenderHandle<WorldLightData>>> it = lights.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            Long2ObjectMap.Entry<LightRenderHandle<WorldLightData>> entry = it.next();
            if (wanted.containsKey(entry.getLongKey())) {
                continue;
            }
            LightRenderHandle<WorldLightData> handle = entry.getValue();
            if (handle != null) {
                handle.free();
            }
            it.remove();
        }
    }

    private static void freeLights() {
        for (LightRenderHandle<WorldLightData> handle : lights.values()) {
            if (handle != null) {
                handle.free();
            }
        }
        lights.clear();
        animatedSlots.clear();
    }

    /**
     * Frees all lights and forces a rescan on the next tick.
     */
    public static void clear() {
        freeLights();
        // Zero makes the next enabled tick's pre-decrement go to -1, forcing a rescan.
        scanTimer = 0;
    }
}
