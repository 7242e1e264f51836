// Stand-in for Sodium's GlVertexAttributeBinding: only the members this project calls.
package net.caffeinemc.mods.sodium.client.gl.attribute;

public class GlVertexAttributeBinding {
    private final int index;
    private final GlVertexAttribute attribute;

    public GlVertexAttributeBinding(int index, GlVertexAttribute attribute) {
        this.index = index;
        this.attribute = attribute;
    }

    public int getIndex() {
        return this.index;
    }

    public int getFormat() {
        return this.attribute.getFormat();
    }

    public int getSize() {
        return this.attribute.getSize();
    }

    public int getCount() {
        return this.attribute.getCount();
    }

    public boolean isNormalized() {
        return this.attribute.isNormalized();
    }

    public int getPointer() {
        return this.attribute.getPointer();
    }

    public int getStride() {
        return this.attribute.getStride();
    }

    public boolean isIntType() {
        return this.attribute.isIntType();
    }
}
