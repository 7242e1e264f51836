// Stand-in for Sodium's GlVertexAttributeFormat: only the members this project calls.
package net.caffeinemc.mods.sodium.client.gl.attribute;

import org.lwjgl.opengl.GL11C;

/** {@code typeId} is the GL component type, {@code size} the bytes of one component. */
public record GlVertexAttributeFormat(int typeId, int size) {
    public static final GlVertexAttributeFormat FLOAT = new GlVertexAttributeFormat(GL11C.GL_FLOAT, 4);
    public static final GlVertexAttributeFormat UNSIGNED_BYTE = new GlVertexAttributeFormat(GL11C.GL_UNSIGNED_BYTE, 1);
    public static final GlVertexAttributeFormat UNSIGNED_INT = new GlVertexAttributeFormat(GL11C.GL_UNSIGNED_INT, 4);
}
