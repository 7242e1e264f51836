// Stand-in for Minecraft's LightBlock: the invisible light block, emitting its LEVEL, optionally waterlogged.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LightBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

    public LightBlock() {
        this(Properties.of());
    }

    public LightBlock(Properties properties) {
        // Adds no-occlusion and the level-based light itself; the game sets these in the block's
        // registration properties instead.
        super(properties.noOcclusion().lightLevel(state -> state.getValue(LEVEL)));
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 15).setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL, BlockStateProperties.WATERLOGGED);
    }
}
