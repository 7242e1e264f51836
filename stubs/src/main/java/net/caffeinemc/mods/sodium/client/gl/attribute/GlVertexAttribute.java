// Stand-in for Sodium's GlVertexAttribute: only the members this project calls.
package net.caffeinemc.mods.sodium.client.gl.attribute;

public class GlVertexAttribute {
    private final GlVertexAttributeFormat format;
    private final int count;
    private final boolean normalized;
    private final int pointer;
    private final int stride;
    private final boolean intType;

    public GlVertexAttribute(GlVertexAttributeFormat format, int count, boolean normalized, int pointer, int stride,
                             boolean intType) {
        this.format = format;
        this.count = count;
        this.normalized = normalized;
        this.pointer = pointer;
        this.stride = stride;
        this.intType = intType;
    }

    /** The GL component type. */
    public int getFormat() {
        return this.format.typeId();
    }

    /** Bytes taken by the whole attribute. */
    public int getSize() {
        return this.format.size() * this.count;
    }

    public int getCount() {
        return this.count;
    }

    public boolean isNormalized() {
        return this.normalized;
    }

    public int getPointer() {
        return this.pointer;
    }

    public int getStride() {
        return this.stride;
    }

    public boolean isIntType() {
        return this.intType;
    }
}
