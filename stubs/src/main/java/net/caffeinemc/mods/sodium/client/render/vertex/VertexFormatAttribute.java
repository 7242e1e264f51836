// Stand-in for Sodium's VertexFormatAttribute: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.vertex;

import net.caffeinemc.mods.sodium.client.gl.attribute.GlVertexAttributeFormat;

public record VertexFormatAttribute(String name, GlVertexAttributeFormat format, int count, boolean normalized,
                                    boolean intType) {
}
