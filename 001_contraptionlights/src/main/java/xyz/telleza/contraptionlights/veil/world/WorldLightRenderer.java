/*
 * Keeps every registered world light in one list, and each frame filters it into a visible list.
 * It does this by testing each light against the camera frustum in prepareLights, after moving
 * Sable sub-level lights to this frame's pose. The grid texture and origin recorded by
 * uploadVoxelGridUniforms are used by the next renderLights call, so that call must come after
 * both prepareLights and the grid upload. renderLights binds the grid and the per-structure
 * uniforms, streams one 28-byte record per visible light into an instance buffer, and draws that
 * many inverted cubes. Any exception there switches the renderer off for good.
 */
package xyz.telleza.contraptionlights.veil.world;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import foundry.veil.api.client.render.CullFrustum;
import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.client.render.light.renderer.DDALightRenderer;
import foundry.veil.api.client.render.light.renderer.LightRenderHandle;
import foundry.veil.api.client.render.light.renderer.LightRenderer;
import foundry.veil.api.client.render.light.renderer.LightTypeRenderer;
import foundry.veil.api.client.render.rendertype.VeilRenderType;
import foundry.veil.api.client.render.shader.program.ShaderProgram;
import foundry.veil.api.client.render.vertex.VertexArray;
import foundry.veil.api.client.render.vertex.VertexArrayBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.system.MemoryUtil;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.compat.SableCompat;
import xyz.telleza.contraptionlights.veil.sublevel.SubLevelOccluderAtlas;
import xyz.telleza.contraptionlights.veil.sublevel.SubLevelVeilLighting;

/**
 * Renders {@link WorldLightData} as instanced light volumes with Veil's DDA occluder: an inverted
 * unit-cube mesh is drawn per light and the shader ray-marches the voxel grid, so light is blocked by
 * blocks.
 *
 * <p>The merged voxel grid is bound through {@link DDALightRenderer#uploadVoxelGridUniforms}, and each
 * structure's world-to-local matrix and grid layout inside the merged atlas are uploaded as
 * {@code SubWorldToLocal[]} / {@code SubGridInfo[]} uniforms.
 */
public class WorldLightRenderer implements LightTypeRenderer<WorldLightData>, DDALightRenderer<WorldLightData> {

    /**
     * Resolved again on every renderLights call; if the render type or its Veil shader is missing,
     * nothing is drawn and a warning is logged once.
     */
    private static final ResourceLocation RENDER_TYPE = ResourceLocation.fromNamespaceAndPath("contraptionlights", "light/world_light");

    /**
     * Every handle ever added and not yet freed; visible is rebuilt from this list in each
     * prepareLights, and its order is the order of instances in the buffer.
     */
    private final List<Handle> lights = new ArrayList<>();
    private final List<Handle> visible = new ArrayList<>();

    /**
     * instanceVbo is buffer slot 2 of this vertex array; maxLights is the capacity, counted in
     * lights, of both that GL buffer and the native instanceStaging buffer, which always grow
     * together.
     */
    private final VertexArray vertexArray;
    private final int instanceVbo;
    private int maxLights;
    private ByteBuffer instanceStaging;

    // Merged voxel grid for occlusion (set in uploadVoxelGridUniforms).
    private int worldGridTexture;
    private final Vector3f worldGridOrigin = new Vector3f();

    /**
     * freed makes every Handle report invalid, errored latches after the first rendering failure,
     * and warnedNoShader limits the missing-shader warning to one log line.
     */
    private boolean freed;
    private boolean errored;
    private boolean warnedNoShader;

    /**
     * Mesh goes in as static data; the instance buffer is bound at binding 2 with stride 28 and
     * divisor 1, so attributes 1, 2 and 3 read position at byte 0, colour at 12 and radius at 24,
     * once per instance, matching the layout WorldLightData.store writes.
     */
    public WorldLightRenderer() {
        this.vertexArray = VertexArray.create();
        this.vertexArray.upload(createMesh(), VertexArray.DrawUsage.STATIC);

        this.instanceVbo = this.vertexArray.getOrCreateBuffer(2);
        VertexArrayBuilder builder = this.vertexArray.editFormat();
        builder.defineVertexBuffer(2, this.instanceVbo, 0, WorldLightData.SIZE, 1);
        builder.setVertexAttribute(1, 2, 3, VertexArrayBuilder.DataType.FLOAT, false, 0);
        builder.setVertexAttribute(2, 2, 3, VertexArrayBuilder.DataType.FLOAT, false, Float.BYTES * 3);
        builder.setVertexAttribute(3, 2, 1, VertexArrayBuilder.DataType.FLOAT, false, Float.BYTES * 6);
    }

    private static MeshData createMesh() {
        BufferBuilder builder = RenderSystem.renderThreadTesselator().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION);
        LightTypeRenderer.createInvertedCube(builder);
        return builder.buildOrThrow();
    }

    /**
     * The new handle is not drawn until the next prepareLights copies it into visible.
     */
    @Override
    public LightRenderHandle<WorldLightData> addLight(WorldLightData light) {
        Handle handle = new Handle(light);
        this.lights.add(handle);
        return handle;
    }

    /**
     * A handle of another type is freed from its renderer and its data re-added here; a Handle of
     * this class is returned unchanged.
     */
    @Override
    public LightRenderHandle<WorldLightData> steal(LightRenderHandle<WorldLightData> handle) {
        if (!(handle instanceof Handle)) {
            handle.free();
            return this.addLight(handle.getLightData());
        }
        return handle;
    }

    @Override
    public void prepareLights(LightRenderer lightRenderer, CullFrustum frustum) {
        // Move the sub-level lights and their occluder matrices to this frame's pose.
        if (SableCompat.isLoaded()) {
            SubLevelVeilLighting.updateForRender();
        }
        // Visibility uses the light's padded sphere test, so lights slightly outside the frustum
        // are still drawn.
        this.visible.clear();
        for (Handle light : this.lights) {
            if (light.data.isVisible(frustum)) {
                this.visible.add(light);
            }
        }
    }

    /**
     * Record this frame's merged voxel grid. The grid and the per-structure uniforms are uploaded to
     * the shader in {@link #renderLights}.
     */
    public void uploadVoxelGridUniforms(int voxelGridTexture, Vector3fc gridOrigin) {
        // set copies the components, so later changes to the caller's vector do not move the grid
        // used this frame.
        this.worldGridTexture = voxelGridTexture;
        this.worldGridOrigin.set(gridOrigin);
    }

    @Override
    public void renderLights(LightRenderer lightRenderer) {
        // Returning here skips the shader lookup and all uniform uploads when nothing would be
        // drawn.
        if (this.errored || this.visible.isEmpty()) {
            return;
        }

        RenderType renderType = VeilRenderType.get(RENDER_TYPE);
        ResourceLocation shaderLocation = renderType == null ? null : VeilRenderType.getShards(renderType).veilShaderId();
        ShaderProgram shader = shaderLocation == null ? null : VeilRenderSystem.renderer().getShaderManager().getShader(shaderLocation);
        if (renderType == null || shader == null) {
            if (!this.warnedNoShader) {
                this.warnedNoShader = true;
                ContraptionLights.LOGGER.warn(
                        "[CL-veil-world] world light shader not loaded (renderType={}, shader={}); world-to-structure lights will not render.",
                        renderType != null, shader != null);
            }
            return;
        }

        // Any failure disables this path for the session so the rest of Veil's lighting keeps working.
        try {
            // Bind the merged voxel grid for the DDA ray march.
            DDALightRenderer.uploadVoxelGridUniforms(shader, this.worldGridTexture, this.worldGridOrigin);

            // Each structure's world-to-local matrix and its grid size / Z offset in the merged atlas.
            int subCount = SubLevelOccluderAtlas.count();
            // Tells the shader how many entries of the SubWorldToLocal and SubGridInfo arrays are
            // valid this frame.
            shader.getUniformSafe("SubCount").setInt(subCount);
            // The name caches only grow and are indexed by structure id, so they must cover
            // subCount before the loop.
            this.worldToLocalNames = ensureNames(this.worldToLocalNames, subCount, "SubWorldToLocal[");
            this.gridInfoNames = ensureNames(this.gridInfoNames, subCount, "SubGridInfo[");
            // For structure id 2 this sets SubWorldToLocal[2] to its matrix and SubGridInfo[2] to
            // the ints (sizeX, sizeY, sizeZ, zOffset).
            for (int id = 0; id < subCount; id++) {
                shader.getUniformSafe(this.worldToLocalNames[id]).setMatrix(SubLevelOccluderAtlas.matrix(id));
                shader.getUniformSafe(this.gridInfoNames[id]).setVectorI(
                        SubLevelOccluderAtlas.sizeX(id), SubLevelOccluderAtlas.sizeY(id),
                        SubLevelOccluderAtlas.sizeZ(id), SubLevelOccluderAtlas.zOffset(id));
            }

            // Instance count passed to the draw equals visible.size(), the same number of records
            // uploadInstances just wrote.
            this.uploadInstances();
            this.vertexArray.bind();
            this.vertexArray.drawInstancedWithRenderType(renderType, this.visible.size());
        } catch (Throwable throwable) {
            // No retry: errored stays true for this renderer's lifetime, so every later
            // renderLights returns at once.
            this.errored = true;
            ContraptionLights.LOGGER.error("[CL-veil-world] error rendering world-to-structure lights; disabling this path to protect the rest of Veil's lighting", throwable);
        } finally {
            // Runs on success and failure alike, so later GL code does not inherit the instance
            // buffer or this vertex array as bound.
            RenderSystem.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
            VertexArray.unbind();
        }
    }

    // Cached per-slice uniform names (grown as the structure count grows) to avoid per-frame strings.
    private String[] worldToLocalNames = new String[0];
    private String[] gridInfoNames = new String[0];

    /**
     * Never shrinks and returns the same array when it is already big enough; otherwise only the
     * new slots get names, e.g. length 2 and count 4 adds "SubGridInfo[2]" and "SubGridInfo[3]".
     */
    private static String[] ensureNames(String[] cache, int count, String prefix) {
        if (cache.length >= count) {
            return cache;
        }
        String[] grown = Arrays.copyOf(cache, count);
        for (int i = cache.length; i < count; i++) {
            grown[i] = prefix + i + "]";
        }
        return grown;
    }

    /**
     * On first use or overflow, capacity becomes max(64, 2 × visible): 70 visible lights past a
     * capacity of 64 gives 140 lights, or 3920 bytes. glBufferData then reallocates the GPU store
     * without data, which is fine because every frame rewrites all records from offset 0.
     */
    private void uploadInstances() {
        RenderSystem.glBindBuffer(GL15C.GL_ARRAY_BUFFER, this.instanceVbo);
        if (this.visible.size() > this.maxLights || this.instanceStaging == null) {
            this.maxLights = Math.max(64, this.visible.size() * 2);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, (long) this.maxLights * WorldLightData.SIZE, GL15C.GL_STREAM_DRAW);
            this.instanceStaging = MemoryUtil.memRealloc(this.instanceStaging, this.maxLights * WorldLightData.SIZE);
        }
        ByteBuffer buffer = this.instanceStaging;
        // clear starts writing at byte 0 and flip limits the buffer to visible.size() × 28 bytes,
        // so glBufferSubData uploads only this frame's records.
        buffer.clear();
        for (Handle handle : this.visible) {
            handle.data.store(buffer);
        }
        buffer.flip();
        GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER, 0L, buffer);
    }

    @Override
    public List<? extends LightRenderHandle<WorldLightData>> getLights() {
        // Returns the live list, so handles freed later disappear from it.
        return this.lights;
    }

    public int getVisibleLights() {
        return this.visible.size();
    }

    /**
     * Handles are not removed from lights here; they only start reporting isValid as false through
     * freed.
     */
    public void free() {
        this.vertexArray.free();
        if (this.instanceStaging != null) {
            MemoryUtil.memFree(this.instanceStaging);
            this.instanceStaging = null;
        }
        this.freed = true;
    }

    private class Handle implements LightRenderHandle<WorldLightData> {

        private final WorldLightData data;

        private Handle(WorldLightData data) {
            this.data = data;
        }

        @Override
        public WorldLightData getLightData() {
            return this.data;
        }

        @Override
        public void markDirty() {
            this.data.markDirty();
        }

        /**
         * Depends only on the renderer being freed, so a handle that was freed on its own still
         * reports valid.
         */
        @Override
        public boolean isValid() {
            return !WorldLightRenderer.this.freed;
        }

        @Override
        public void free() {
            // Removing from visible too keeps a freed light out of a draw that happens before the
            // next prepareLights.
            WorldLightRenderer.this.lights.remove(this);
            WorldLightRenderer.this.visible.remove(this);
        }
    }
}
