/*
 * Renders sub-level point lights as instanced inverted-cube proxies. Each frame, prepareLights
 * refreshes sub-level occluder state when Sable is loaded and rebuilds the visible list from all
 * registered handles. renderLights then reads that list and binds the world voxel grid stored by
 * the latest uploadVoxelGridUniforms call. It also binds the occluder atlas and its per-sub
 * uniforms from SubLevelOccluderAtlas, writes each visible light's 28-byte record into the
 * instance buffer, and issues one instanced draw. Any throwable during rendering sets errored,
 * which turns this renderer off for its lifetime.
 */
package xyz.telleza.contraptionlights.veil.sublevel;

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
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.compat.SableCompat;

/**
 * Point-light renderer for sub-level lights using the {@code contraptionlights:light/sublevel_point}
 * shader. Besides the DDA voxel-grid uniforms, this renderer supplies the fragment shader with:
 *
 * <ul>
 *   <li>An {@code OccluderAtlas} 3D texture from {@link SubLevelOccluderAtlas}, which packs every active
 *       sub-level along the Z axis.</li>
 *   <li>Per-sub arrays ({@code SubWorldToLocal[N]}, {@code SubGridInfo[N]}) telling the shader how to
 *       map a world position into each sub-level's local frame and which atlas Z slice to read.</li>
 *   <li>An instanced draw of inverted-cube proxies for every visible point light.</li>
 * </ul>
 */
public class SubLevelPointLightRenderer implements LightTypeRenderer<SubLevelPointLightData>, DDALightRenderer<SubLevelPointLightData> {
    private static final ResourceLocation RENDER_TYPE = ResourceLocation.fromNamespaceAndPath("contraptionlights", "light/sublevel_point");

    /**
     * Every handle added here, whether visible or not; a handle leaves the list only through its
     * own free.
     */
    private final List<Handle> lights = new ArrayList<>();
    /**
     * Subset of lights rebuilt by each prepareLights; its order is the instance order in the
     * upload and the draw.
     */
    private final List<Handle> visible = new ArrayList<>();

    private final VertexArray vertexArray;
    /**
     * Buffer slot 2 of the vertex array, holding one SubLevelPointLightData record per instance.
     */
    private final int instanceVbo;
    /**
     * Minimal 1x1x1 single-channel texture bound as {@code OccluderAtlas} when the atlas has no
     * texture, so the sampler always points at a valid texture.
     */
    private final int dummyTexture;
    /**
     * Capacity, counted in lights, shared by the GPU instance buffer and the off-heap staging
     * buffer; both grow together in uploadInstances.
     */
    private int maxLights;
    private ByteBuffer instanceStaging;

    /**
     * Stays 0 until uploadVoxelGridUniforms has been called.
     */
    private int worldGridTexture;
    private final Vector3f worldGridOrigin = new Vector3f();

    /**
     * Set by free; every handle's isValid reads it.
     */
    private boolean freed;
    private boolean errored;
    /**
     * Keeps the missing-shader warning to one log line; unlike errored, it does not stop later
     * frames from retrying.
     */
    private boolean warnedNoShader;

    public SubLevelPointLightRenderer() {
        this.vertexArray = VertexArray.create();
        this.vertexArray.upload(createMesh(), VertexArray.DrawUsage.STATIC);
        this.instanceVbo = this.vertexArray.getOrCreateBuffer(2);

        VertexArrayBuilder builder = this.vertexArray.editFormat();
        // Stride 28 with divisor 1, so these attributes advance once per instance; offsets 0, 12
        // and 24 match the position, color and radius layout written by store.
        builder.defineVertexBuffer(2, this.instanceVbo, 0, SubLevelPointLightData.SIZE, 1);
        builder.setVertexAttribute(1, 2, 3, VertexArrayBuilder.DataType.FLOAT, false, 0);
        builder.setVertexAttribute(2, 2, 3, VertexArrayBuilder.DataType.FLOAT, false, 12);
        builder.setVertexAttribute(3, 2, 1, VertexArrayBuilder.DataType.FLOAT, false, 24);
        this.dummyTexture = createDummyTexture();
    }

    private static MeshData createMesh() {
        BufferBuilder builder = RenderSystem.renderThreadTesselator().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION);
        LightTypeRenderer.createInvertedCube(builder);
        return builder.buildOrThrow();
    }

    /**
     * Allocates a 1x1x1 byte texture so {@code OccluderAtlas} can bind to a harmless volume when no
     * atlas exists. Created once at renderer construction; reused every frame.
     */
    private static int createDummyTexture() {
        int id = GL11C.glGenTextures();
        GL13C.glBindTexture(GL12C.GL_TEXTURE_3D, id);
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        SubLevelOccluderAtlas.resetUnpackState();
        // resetUnpackState unbinds any pixel unpack buffer first; otherwise the 0L data argument
        // would be read as an offset into that buffer rather than as no client data.
        GL12C.glTexImage3D(GL12C.GL_TEXTURE_3D, 0, GL30C.GL_R8, 1, 1, 1, 0, GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, 0L);
        GL13C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
        return id;
    }

    @Override
    public LightRenderHandle<SubLevelPointLightData> addLight(SubLevelPointLightData light) {
        Handle handle = new Handle(light);
        this.lights.add(handle);
        return handle;
    }

    @Override
    public LightRenderHandle<SubLevelPointLightData> steal(LightRenderHandle<SubLevelPointLightData> handle) {
        // A handle of another type is freed from its owner and its light data is re-added here; a
        // Handle of this class is returned unchanged.
        if (!(handle instanceof Handle)) {
            handle.free();
            return this.addLight(handle.getLightData());
        }
        return handle;
    }

    @Override
    public void prepareLights(LightRenderer lightRenderer, CullFrustum frustum) {
        // Refresh the sub-level occluder state before culling, when Sable is present.
        if (SableCompat.isLoaded()) {
            // Runs before culling, so atlas data read later in renderLights belongs to the same
            // frame.
            SubLevelVeilLighting.updateForRender();
        }
        this.visible.clear();
        for (Handle light : this.lights) {
            // Culls against a sphere of 1.4 times the radius; a light of radius 10 stays visible
            // while its centre is within 14 units of the frustum.
            if (light.data.isVisible(frustum)) {
                this.visible.add(light);
            }
        }
    }

    @Override
    public void uploadVoxelGridUniforms(int texture, Vector3fc origin) {
        // Remember the world voxel grid so renderLights can bind it on this renderer's shader.
        this.worldGridTexture = texture;
        this.worldGridOrigin.set(origin);
    }

    @Override
    public void renderLights(LightRenderer lightRenderer) {
        if (this.errored) return;
        if (this.visible.isEmpty()) return;
        RenderType renderType = VeilRenderType.get(RENDER_TYPE);
        // A null at any step passes null down the chain, so a missing render type also leaves
        // shader null.
        ResourceLocation shaderId = renderType == null ? null : VeilRenderType.getShards(renderType).veilShaderId();
        ShaderProgram shader = shaderId == null ? null : VeilRenderSystem.renderer().getShaderManager().getShader(shaderId);
        if (renderType == null || shader == null) {
            // Shader unavailable: skip and warn once.
            if (!this.warnedNoShader) {
                this.warnedNoShader = true;
                ContraptionLights.LOGGER.warn("[CL-veil-sub] sub-level light shader not loaded (renderType={}, shader={}); sub-level Veil lights will not render.", renderType != null, shader != null);
            }
            return;
        }

        try {
            // Bind the world voxel grid so world DDA shadows still apply.
            DDALightRenderer.uploadVoxelGridUniforms(shader, this.worldGridTexture, this.worldGridOrigin);

            // Always bind a 3D texture as the atlas, falling back to the dummy when no atlas exists.
            int subCount = SubLevelOccluderAtlas.count();
            int atlasTexture = SubLevelOccluderAtlas.textureId();
            // The atlas id is 0 after finishRebuild or clear frees it, so the 1x1x1 dummy is bound
            // instead.
            shader.setTexture("OccluderAtlas", GL12C.GL_TEXTURE_3D, atlasTexture != 0 ? atlasTexture : this.dummyTexture);
            // SubCount can be at most SubLevelOccluderAtlas.MAX_SUBS (16), because addSub rejects
            // entries past that limit.
            shader.getUniformSafe("SubCount").setInt(subCount);

            // Name strings are built once and cached. Going from 0 to 3 subs creates
            // "SubWorldToLocal[0]" through "SubWorldToLocal[2]", and a later frame with 2 subs
            // reuses them.
            this.worldToLocalNames = ensureNames(this.worldToLocalNames, subCount, "SubWorldToLocal[");
            this.gridInfoNames     = ensureNames(this.gridInfoNames, subCount, "SubGridInfo[");
            for (int i = 0; i < subCount; i++) {
                // Loop index i is the slot index returned by SubLevelOccluderAtlas.addSub, so
                // matrix and grid info describe the same atlas entry.
                shader.getUniformSafe(this.worldToLocalNames[i]).setMatrix(SubLevelOccluderAtlas.matrix(i));
                // Packs sizeX, sizeY, sizeZ and zOffset as an int vector. A second sub stacked
                // after one with sizeZ 10 gets zOffset 10.
                shader.getUniformSafe(this.gridInfoNames[i]).setVectorI(
                        SubLevelOccluderAtlas.sizeX(i), SubLevelOccluderAtlas.sizeY(i),
                        SubLevelOccluderAtlas.sizeZ(i), SubLevelOccluderAtlas.zOffset(i));
            }

            this.uploadInstances();
            this.vertexArray.bind();
            // Instance count matches the number of records uploadInstances has just written.
            this.vertexArray.drawInstancedWithRenderType(renderType, this.visible.size());
        } catch (Throwable t) {
            // Disable this path after the first failure so the rest of the lighting keeps rendering.
            this.errored = true;
            ContraptionLights.LOGGER.error("[CL-veil-sub] error rendering sub-level lights; disabling this"
                    + " path to protect the rest of Veil's lighting", t);
        } finally {
            // Runs even after a failure, undoing the array-buffer bind from uploadInstances and
            // the vertex-array bind.
            RenderSystem.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
            VertexArray.unbind();
        }
    }

    private String[] worldToLocalNames = new String[0];
    private String[] gridInfoNames = new String[0];

    /**
     * Returns the cache unchanged when it is already long enough, so the arrays only grow and
     * never shrink.
     */
    private static String[] ensureNames(String[] cache, int count, String prefix) {
        if (cache.length >= count) return cache;
        String[] grown = Arrays.copyOf(cache, count);
        for (int i = cache.length; i < count; i++) {
            grown[i] = prefix + i + "]";
        }
        return grown;
    }

    private void uploadInstances() {
        RenderSystem.glBindBuffer(GL15C.GL_ARRAY_BUFFER, this.instanceVbo);
        // Grows on the first call or when visible lights exceed capacity, to max(64, 2 × visible).
        // For example, 40 visible lights give 64 × 28 = 1792 bytes; a later 100 gives 200 × 28 =
        // 5600 bytes. memRealloc with a null buffer allocates a new one.
        if (this.visible.size() > this.maxLights || this.instanceStaging == null) {
            this.maxLights = Math.max(64, this.visible.size() * 2);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, (long) this.maxLights * SubLevelPointLightData.SIZE, GL15C.GL_STREAM_DRAW);
            this.instanceStaging = MemoryUtil.memRealloc(this.instanceStaging, this.maxLights * SubLevelPointLightData.SIZE);
        }
        ByteBuffer buffer = this.instanceStaging;
        // clear resets position to 0. Each store then writes 28 bytes, and flip limits the upload
        // to visible × 28 bytes, leaving the rest of the GPU buffer untouched.
        buffer.clear();
        for (Handle handle : this.visible) {
            handle.data.store(buffer);
        }
        buffer.flip();
        GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER, 0L, buffer);
    }

    @Override
    public List<? extends LightRenderHandle<SubLevelPointLightData>> getLights() {
        // Returns the live list, not a copy.
        return this.lights;
    }

    public int getVisibleLights() {
        return this.visible.size();
    }

    /**
     * Releases the vertex array, the dummy texture and the off-heap staging. Setting freed makes
     * every handle report invalid. The atlas texture is owned by SubLevelOccluderAtlas and is left
     * alone here.
     */
    public void free() {
        this.vertexArray.free();
        GL11C.glDeleteTextures(this.dummyTexture);
        if (this.instanceStaging != null) {
            MemoryUtil.memFree(this.instanceStaging);
            this.instanceStaging = null;
        }
        this.freed = true;
    }

    /**
     * Non-static, so free can reach the enclosing renderer's lists.
     */
    private class Handle implements LightRenderHandle<SubLevelPointLightData> {
        private final SubLevelPointLightData data;

        private Handle(SubLevelPointLightData data) {
            this.data = data;
        }

        @Override
        public SubLevelPointLightData getLightData() {
            return this.data;
        }

        @Override
        public void markDirty() {
            this.data.markDirty();
        }

        @Override
        public boolean isValid() {
            // Validity follows the renderer's freed flag only, not whether this handle was
            // removed.
            return !SubLevelPointLightRenderer.this.freed;
        }

        @Override
        public void free() {
            SubLevelPointLightRenderer.this.lights.remove(this);
            // Also removed from visible, so a light freed after culling is left out of the current
            // frame's upload and draw.
            SubLevelPointLightRenderer.this.visible.remove(this);
        }
    }
}
