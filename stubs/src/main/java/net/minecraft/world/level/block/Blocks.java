// Stand-in for Minecraft's Blocks: the blocks this project names, registered under their vanilla ids.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air()));
    public static final Block WATER = register("water", new LiquidBlock());
    public static final Block LIGHT = register("light", new LightBlock());
    public static final Block BEACON = register("beacon", new BeaconBlock());
    public static final Block GLOWSTONE = register("glowstone", new Block(BlockBehaviour.Properties.of().lightLevel(state -> 15)));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 5)));
    public static final Block LARGE_AMETHYST_BUD = register("large_amethyst_bud", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 4)));
    public static final Block MEDIUM_AMETHYST_BUD = register("medium_amethyst_bud", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 2)));
    public static final Block SMALL_AMETHYST_BUD = register("small_amethyst_bud", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 1)));
    public static final Block BREWING_STAND = register("brewing_stand", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 1)));
    public static final Block CALIBRATED_SCULK_SENSOR = register("calibrated_sculk_sensor", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 1)));
    public static final Block SCULK_SENSOR = register("sculk_sensor", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 1)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(BlockBehaviour.Properties.of().lightLevel(state -> 10)));
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 7)));
    public static final Block END_ROD = register("end_rod", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 14)));
    /**
     * Emits 7 in every state, while Minecraft's glow lichen emits nothing when it has no faces.
     */
    public static final Block GLOW_LICHEN = register("glow_lichen", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 7)));
    public static final Block JACK_O_LANTERN = register("jack_o_lantern", new Block(BlockBehaviour.Properties.of().lightLevel(state -> 15)));
    public static final Block LANTERN = register("lantern", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 15)));
    public static final Block SOUL_LANTERN = register("soul_lantern", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 10)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of().lightLevel(state -> 3)));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", new Block(BlockBehaviour.Properties.of().lightLevel(state -> 15)));
    public static final Block VERDANT_FROGLIGHT = register("verdant_froglight", new Block(BlockBehaviour.Properties.of().lightLevel(state -> 15)));
    public static final Block PEARLESCENT_FROGLIGHT = register("pearlescent_froglight", new Block(BlockBehaviour.Properties.of().lightLevel(state -> 15)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(BlockBehaviour.Properties.of()));
    public static final Block SCULK = register("sculk", new Block(BlockBehaviour.Properties.of()));
    public static final Block SCULK_CATALYST = register("sculk_catalyst", new Block(BlockBehaviour.Properties.of().lightLevel(state -> 6)));
    public static final Block SCULK_SHRIEKER = register("sculk_shrieker", new Block(BlockBehaviour.Properties.of().noOcclusion()));
    public static final Block SCULK_VEIN = register("sculk_vein", new Block(BlockBehaviour.Properties.of().noOcclusion()));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(BlockBehaviour.Properties.of().lightLevel(state -> 15)));
    public static final Block SHROOMLIGHT = register("shroomlight", new Block(BlockBehaviour.Properties.of().lightLevel(state -> 15)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 10)));
    public static final Block SOUL_TORCH = register("soul_torch", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 10)));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 10)));
    public static final Block TORCH = register("torch", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 14)));
    public static final Block WALL_TORCH = register("wall_torch", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 14)));
    public static final Block CAMPFIRE = register("campfire", new LitBlock(15, true, false));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new LitBlock(10, true, false));
    public static final Block COPPER_BULB = register("copper_bulb", new LitBlock(15, false, true));
    public static final Block EXPOSED_COPPER_BULB = register("exposed_copper_bulb", new LitBlock(12, false, true));
    public static final Block WEATHERED_COPPER_BULB = register("weathered_copper_bulb", new LitBlock(8, false, true));
    public static final Block OXIDIZED_COPPER_BULB = register("oxidized_copper_bulb", new LitBlock(4, false, true));
    public static final Block WAXED_COPPER_BULB = register("waxed_copper_bulb", new LitBlock(15, false, true));
    public static final Block WAXED_EXPOSED_COPPER_BULB = register("waxed_exposed_copper_bulb", new LitBlock(12, false, true));
    public static final Block WAXED_WEATHERED_COPPER_BULB = register("waxed_weathered_copper_bulb", new LitBlock(8, false, true));
    public static final Block WAXED_OXIDIZED_COPPER_BULB = register("waxed_oxidized_copper_bulb", new LitBlock(4, false, true));
    public static final Block REDSTONE_ORE = register("redstone_ore", new LitBlock(9, false, true));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new LitBlock(9, false, true));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", new LitBlock(15, false, true));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new LitBlock(7, true, false));
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new LitBlock(7, true, false));
    /**
     * Lit candles emit a flat 3 here and carry no candle count, while Minecraft's emit 3 for each
     * candle in the block.
     */
    public static final Block CANDLE = register("candle", new LitBlock(3, false, false));
    public static final Block WHITE_CANDLE = register("white_candle", new LitBlock(3, false, false));
    public static final Block ORANGE_CANDLE = register("orange_candle", new LitBlock(3, false, false));
    public static final Block MAGENTA_CANDLE = register("magenta_candle", new LitBlock(3, false, false));
    public static final Block LIGHT_BLUE_CANDLE = register("light_blue_candle", new LitBlock(3, false, false));
    public static final Block YELLOW_CANDLE = register("yellow_candle", new LitBlock(3, false, false));
    public static final Block LIME_CANDLE = register("lime_candle", new LitBlock(3, false, false));
    public static final Block PINK_CANDLE = register("pink_candle", new LitBlock(3, false, false));
    public static final Block GRAY_CANDLE = register("gray_candle", new LitBlock(3, false, false));
    public static final Block LIGHT_GRAY_CANDLE = register("light_gray_candle", new LitBlock(3, false, false));
    public static final Block CYAN_CANDLE = register("cyan_candle", new LitBlock(3, false, false));
    public static final Block PURPLE_CANDLE = register("purple_candle", new LitBlock(3, false, false));
    public static final Block BLUE_CANDLE = register("blue_candle", new LitBlock(3, false, false));
    public static final Block BROWN_CANDLE = register("brown_candle", new LitBlock(3, false, false));
    public static final Block GREEN_CANDLE = register("green_candle", new LitBlock(3, false, false));
    public static final Block RED_CANDLE = register("red_candle", new LitBlock(3, false, false));
    public static final Block BLACK_CANDLE = register("black_candle", new LitBlock(3, false, false));
    /**
     * Emits 6 whenever waterlogged and has no pickle count, while Minecraft's sea pickle emits 3
     * plus 3 for each pickle when waterlogged.
     */
    public static final Block SEA_PICKLE = register("sea_pickle", new SeaPickleBlock());
    public static final Block CAVE_VINES = register("cave_vines", new CaveVinesBlock());
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", new CaveVinesBlock());

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
    }

    private static final class LiquidBlock extends Block {
        LiquidBlock() {
            super(BlockBehaviour.Properties.of().liquid());
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.LEVEL);
        }
    }

    private static final class LitBlock extends Block {
        /**
         * Keeps only the lit property, while several of these blocks have more in Minecraft, such
         * as facing on wall torches and campfires or powered on copper bulbs.
         */
        LitBlock(int emission, boolean defaultLit, boolean occludes) {
            super(occludes(BlockBehaviour.Properties.of(), occludes)
                    .lightLevel(state -> state.getValue(BlockStateProperties.LIT) ? emission : 0));
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.LIT, defaultLit));
        }

        private static BlockBehaviour.Properties occludes(BlockBehaviour.Properties properties, boolean occludes) {
            return occludes ? properties : properties.noOcclusion();
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.LIT);
        }
    }

    private static final class SeaPickleBlock extends Block {
        SeaPickleBlock() {
            super(BlockBehaviour.Properties.of().noOcclusion()
                    .lightLevel(state -> state.getValue(BlockStateProperties.WATERLOGGED) ? 6 : 0));
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.WATERLOGGED);
        }
    }

    private static final class CaveVinesBlock extends Block {
        /**
         * Only berries is defined, while Minecraft's growing cave vines also carry an age
         * property.
         */
        private static final BooleanProperty BERRIES = BooleanProperty.create("berries");

        CaveVinesBlock() {
            super(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> state.getValue(BERRIES) ? 14 : 0));
            registerDefaultState(defaultBlockState().setValue(BERRIES, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BERRIES);
        }
    }

    private static final class BeaconBlock extends Block implements EntityBlock {
        BeaconBlock() {
            super(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 15));
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new BeaconBlockEntity(pos, state);
        }
    }
}
