// Stand-in for Sodium's GlVertexFormat: only the members this project calls.
package net.caffeinemc.mods.sodium.client.gl.attribute;

import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.vertex.VertexFormatAttribute;

public class GlVertexFormat {
    private final Map<VertexFormatAttribute, GlVertexAttribute> attributes;
    private final GlVertexAttributeBinding[] bindings;
    private final int stride;

    public GlVertexFormat(Map<VertexFormatAttribute, GlVertexAttribute> attributes, GlVertexAttributeBinding[] bindings,
                          int stride) {
        this.attributes = attributes;
        this.bindings = bindings;
        this.stride = stride;
    }

    public GlVertexAttributeBinding[] getShaderBindings() {
        return this.bindings;
    }

    public int getStride() {
        return this.stride;
    }
}
