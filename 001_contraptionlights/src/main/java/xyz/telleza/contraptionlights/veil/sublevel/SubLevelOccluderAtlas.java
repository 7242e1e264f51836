package xyz.telleza.contraptionlights.veil.sublevel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

/**
 * CPU-side aggregation of every sub-level that has voxel occluders to share with the sub-level
 * point-light shader. Each entry stores a {@code world -> sub-level local} matrix and an occupancy grid;
 * the grids are uploaded as a single {@code GL_TEXTURE_3D} that stacks every sub-level along Z.
 *
 * <p>At most {@link #MAX_SUBS} sub-levels are packed; further sub-levels are rejected and contribute
 * no occluders.
 */
public final class SubLevelOccluderAtlas {

    /** Maximum number of sub-levels packed into the atlas. */
    public static final int MAX_SUBS = 16;

    // Bounds that keep the atlas texture at a fixed maximum size.
    private static final int MAX_AXIS = 96;
    /**
     * Together with MAX_AXIS this caps the atlas at 96 * 96 * 512 = 4,718,592 single-byte voxels.
     */
    private static final int MAX_ATLAS_DEPTH = 512;

    private SubLevelOccluderAtlas() {}

    private static final class Entry {
        /** World-to-local transform of the sub-level. */
        final Matrix4f worldToLocal = new Matrix4f();
        /**
         * Grid dimensions in voxels; sizeZ is capped only by the depth left in the atlas, not by
         * MAX_AXIS.
         */
        int sizeX, sizeY, sizeZ;
        /** Z-offset of this sub-level's local Z = 0 slice within the shared atlas. */
        int zOffset;
        /** Occupancy bytes, {@code [z * sizeY * sizeX + y * sizeX + x]} indices. */
        byte[] occupancy;
    }

    /**
     * Static state with no synchronization; finishRebuild and clear issue GL calls, so they must
     * run on the thread that owns the GL context.
     */
    private static final List<Entry> entries = new ArrayList<>();
    private static int textureId;
    private static int atlasWidth, atlasHeight, atlasDepth;

    /**
     * Begins a fresh aggregation pass. Discards every previous entry; the existing texture is reused
     * when the pass is finished.
     */
    public static void beginRebuild() {
        // The texture is kept, but count() returns 0 until new subs are added.
        entries.clear();
        atlasWidth = 0;
        atlasHeight = 0;
        atlasDepth = 0;
    }

    /**
     * Adds one sub-level's voxel grid to the in-flight atlas. Width and height track the maxima across
     * contributors and the Z range stacks them end-to-end.
     *
     * @return the atlas index assigned to this sub-level, or {@code -1} if the entry was rejected
     * because it would push the atlas past {@link #MAX_SUBS}, {@link #MAX_AXIS}, or
     * {@link #MAX_ATLAS_DEPTH}. Callers must check the return so that the metadata recorded
     * alongside (most importantly the world-to-local matrix) lines up with the atlas entry that
     * actually carries the voxels.
     */
    public static int addSub(byte[] occupancy, int sx, int sy, int sz) {
        // A rejection here does not stop a later, smaller sub-level from being accepted, and the
        // indices already handed out stay valid.
        if (entries.size() >= MAX_SUBS) return -1;
        if (sx > MAX_AXIS || sy > MAX_AXIS) return -1;
        if (atlasDepth + sz > MAX_ATLAS_DEPTH) return -1;
        Entry e = new Entry();
        e.sizeX = sx;
        e.sizeY = sy;
        e.sizeZ = sz;
        // The offset is the depth stacked so far: subs with sz 10 then 20 get offsets 0 and 10,
        // and the depth becomes 30.
        e.zOffset = atlasDepth;
        // The array is kept by reference and must hold at least sx * sy * sz bytes; otherwise the
        // row copy in finishRebuild throws.
        e.occupancy = occupancy;
        entries.add(e);
        atlasWidth = Math.max(atlasWidth, sx);
        atlasHeight = Math.max(atlasHeight, sy);
        atlasDepth += sz;
        return entries.size() - 1;
    }

    /** Returns the number of sub-levels with occlusion data packed so far. */
    public static int count() {
        return entries.size();
    }

    /**
     * Uploads the aggregated occupancy volumes to the shared 3D atlas texture. When there is nothing to
     * upload the texture is freed.
     */
    public static void finishRebuild() {
        if (entries.isEmpty() || atlasWidth == 0 || atlasHeight == 0 || atlasDepth == 0) {
            // No sub-levels: free the existing texture; the renderer falls back to its dummy texture.
            freeTexture();
            return;
        }
        // At most 4,718,592, so the int cast cannot overflow; calloc zero-fills, so cells outside
        // a narrower sub read as empty.
        long total = (long) atlasWidth * atlasHeight * atlasDepth;
        ByteBuffer buffer = MemoryUtil.memCalloc((int) total);
        try {
            int sliceWidth = atlasWidth;
            int atlasSlice = atlasWidth * atlasHeight;
            for (Entry e : entries) {
                for (int z = 0; z < e.sizeZ; z++) {
                    for (int y = 0; y < e.sizeY; y++) {
                        // Copies one X row. With a 32x16 atlas, zOffset 10, z 2, y 3: dst = 3 * 32
                        // + 12 * 512 = 6240.
                        int src = (z * e.sizeY + y) * e.sizeX;
                        int dst = y * sliceWidth + (e.zOffset + z) * atlasSlice;
                        buffer.position(dst);
                        buffer.put(e.occupancy, src, e.sizeX);
                    }
                }
                // Release the grid as soon as it's packed into the atlas to keep peak memory bounded.
                e.occupancy = null;
            }
            // The copies left the position at the last row's end; the upload reads from the
            // current position.
            buffer.position(0);
            upload(buffer, atlasWidth, atlasHeight, atlasDepth);
        } finally {
            // glTexImage3D has consumed the client memory by the time it returns, so the buffer
            // can be freed here.
            MemoryUtil.memFree(buffer);
        }
    }

    private static void upload(ByteBuffer voxels, int w, int h, int d) {
        // The id survives across rebuilds; glTexImage3D reallocates its storage at the new size.
        if (textureId == 0) {
            textureId = GL11C.glGenTextures();
        }
        GL13C.glBindTexture(GL12C.GL_TEXTURE_3D, textureId);
        // Nearest filtering keeps each voxel's byte exact and prevents blending across sub-levels
        // stacked along Z.
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL12C.GL_TEXTURE_WRAP_R, GL12C.GL_CLAMP_TO_EDGE);
        // Tight byte rows.
        resetUnpackState();
        GL12C.glTexImage3D(GL12C.GL_TEXTURE_3D, 0, GL30C.GL_R8, w, h, d, 0, GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, voxels);
        GL13C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
    }

    /** Resets pixel-unpack state so byte data is read tightly from client memory. */
    static void resetUnpackState() {
        // With a pixel-unpack buffer bound, the data argument would be read as an offset into that
        // buffer.
        GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
        // Alignment 1 because rows are sizeX bytes, which need not be a multiple of 4.
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
        GL11C.glPixelStorei(GL12C.GL_UNPACK_IMAGE_HEIGHT, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
        GL11C.glPixelStorei(GL12C.GL_UNPACK_SKIP_IMAGES, 0);
    }

    /** Returns the world-to-local matrix of the given atlas slot. */
    public static Matrix4f matrix(int index) {
        // Returns the live matrix, not a copy; it is identity until setMatrix is called. Throws
        // for an index outside the current pass.
        return entries.get(index).worldToLocal;
    }

    /** Records the {@code world -> local} matrix for the given atlas slot. No-op if the slot was never added. */
    public static void setMatrix(int index, Matrix4f matrix) {
        // Lets callers pass a -1 result from addSub straight through.
        if (index < 0 || index >= entries.size()) return;
        entries.get(index).worldToLocal.set(matrix);
    }

    public static int sizeX(int index) {
        return entries.get(index).sizeX;
    }

    public static int sizeY(int index) {
        return entries.get(index).sizeY;
    }

    public static int sizeZ(int index) {
        return entries.get(index).sizeZ;
    }

    public static int zOffset(int index) {
        return entries.get(index).zOffset;
    }

    public static int textureId() {
        return textureId;
    }

    /** Resets in-memory state and frees the GL texture. */
    public static void clear() {
        // Unlike beginRebuild, this also deletes the texture.
        entries.clear();
        atlasWidth = atlasHeight = atlasDepth = 0;
        freeTexture();
    }

    private static void freeTexture() {
        if (textureId != 0) {
            GL11C.glDeleteTextures(textureId);
            textureId = 0;
        }
    }

}
