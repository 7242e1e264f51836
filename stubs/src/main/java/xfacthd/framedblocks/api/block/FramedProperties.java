// Stand-in for Framed Blocks' FramedProperties: only the glowing property.
package xfacthd.framedblocks.api.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class FramedProperties {
    public static final BooleanProperty GLOWING = BooleanProperty.create("glowing");

    private FramedProperties() {
    }
}
