// Stand-in for Minecraft's BlockStateProperties: only the properties this project names.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
}
