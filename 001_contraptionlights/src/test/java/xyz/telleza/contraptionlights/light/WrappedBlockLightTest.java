package xyz.telleza.contraptionlights.light;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.decoration.copycat.CopycatBlock;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;
import com.simibubi.create.content.decoration.placard.PlacardBlock;
import com.simibubi.create.content.decoration.placard.PlacardBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xfacthd.framedblocks.api.block.FramedProperties;
import xfacthd.framedblocks.api.block.IFramedBlock;
import xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity;
import xfacthd.framedblocks.api.camo.CamoContainer;
import xfacthd.framedblocks.api.camo.CamoContent;
import xfacthd.framedblocks.common.blockentity.doubled.FramedDoubleBlockEntity;
import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.light.color.ColorTestWorld;
import xyz.telleza.contraptionlights.mixin.AppliedMixin;
import xyz.telleza.contraptionlights.mixin.framedblocks.FramedBlockEntityLightMixin;

/**
 * Tests how WrappedBlockLight picks the block state whose light a wrapper block gives: a copycat's
 * material, a placard's held block item, or a Framed Block's camouflage. Each case is resolved
 * from a block entity placed in a server level and from saved NBT alone, and both must return the
 * same state instance. Fallbacks keep the wrapper's own state when it is empty or, for Framed
 * Blocks, not glowing, and a glowing frame is raised to at least glowstone. The last test applies
 * the Framed Blocks mixin and checks that camouflage light reaches a client level's aux light and
 * re-meshing.
 */
class WrappedBlockLightTest {

    /**
     * One position reused by every placement; each setBlock replaces what the previous step left
     * there.
     */
    private static final BlockPos POS = new BlockPos(-7, 12, 30);
    /**
     * Registered so the placard NBT id wrappedblocklighttest:lantern resolves to an item whose
     * block is the lantern.
     */
    private static final BlockItem LANTERN_ITEM = BuiltInRegistries.ITEM.register(
            ResourceLocation.fromNamespaceAndPath("wrappedblocklighttest", "lantern"), new BlockItem(Blocks.LANTERN));
    /**
     * Registered like the item; FRAMED_DOUBLE below is not registered and is reached only through
     * its state.
     */
    private static final FramedCube FRAMED = BuiltInRegistries.BLOCK.register(
            ResourceLocation.fromNamespaceAndPath("wrappedblocklighttest", "framed"), new FramedCube(false));
    private static final FramedCube FRAMED_DOUBLE = new FramedCube(true);

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    @Test
    void wrappedBlocksLightAsWhatTheyHold() {
        ServerLevel level = new ServerLevel();
        BlockState lantern = Blocks.LANTERN.defaultBlockState();

        CopycatBlock copycatBlock = new CopycatBlock();
        CopycatBlockEntity copycat = new CopycatBlockEntity(POS, copycatBlock.defaultBlockState());
        copycat.setMaterial(lantern);
        // assertSame: the result must be the material instance itself, not an equal copy.
        assertSame(lantern, placed(level, copycatBlock.defaultBlockState(), copycat));
        // Saved form: a Material compound whose Name is the block id.
        assertSame(lantern, WrappedBlockLight.lightState(copycatBlock.defaultBlockState(), tag("Material", name("minecraft:lantern"))));

        PlacardBlock placardBlock = new PlacardBlock();
        PlacardBlockEntity placard = new PlacardBlockEntity(POS, placardBlock.defaultBlockState());
        placard.setHeldItem(new ItemStack(LANTERN_ITEM));
        assertSame(lantern, placed(level, placardBlock.defaultBlockState(), placard));
        CompoundTag item = new CompoundTag();
        item.putString("id", "wrappedblocklighttest:lantern");
        // Placard NBT keeps the item as an Item compound holding an id string.
        assertSame(lantern, WrappedBlockLight.lightState(placardBlock.defaultBlockState(), tag("Item", item)));

        BlockState glowingFramed = FRAMED.defaultBlockState().setValue(FramedProperties.GLOWING, true);
        level.setBlock(POS, glowingFramed, Block.UPDATE_ALL);
        ((FramedBlockEntity) level.getBlockEntity(POS)).setCamo(camo(lantern));
        assertSame(lantern, WrappedBlockLight.lightState(level, POS, glowingFramed));
        // Framed NBT nests the state under camo, then state, with the block id in Name.
        assertSame(lantern, WrappedBlockLight.lightState(glowingFramed, tag("camo", tag("state", name("minecraft:lantern")))));
    }

    @Test
    void emptyOrDarkWrappingsFallBack() {
        ServerLevel level = new ServerLevel();
        BlockState amethyst = Blocks.AMETHYST_CLUSTER.defaultBlockState();
        BlockState glowstone = Blocks.GLOWSTONE.defaultBlockState();

        // An empty copycat and a placard holding nothing keep their own state.
        BlockState copycat = new CopycatBlock().defaultBlockState();
        assertSame(copycat, placed(level, copycat, new CopycatBlockEntity(POS, copycat)));
        // Air as the material counts as empty.
        assertSame(copycat, WrappedBlockLight.lightState(copycat, tag("Material", name("minecraft:air"))));
        BlockState placard = new PlacardBlock().defaultBlockState();
        assertSame(placard, placed(level, placard, new PlacardBlockEntity(POS, placard)));
        // A null tag is accepted and also falls back.
        assertSame(placard, WrappedBlockLight.lightState(placard, null));

        // A Framed Block lends light only while its state glows; a glowing one is at least glowstone.
        BlockState dark = FRAMED.defaultBlockState();
        level.setBlock(POS, dark, Block.UPDATE_ALL);
        ((FramedBlockEntity) level.getBlockEntity(POS)).setCamo(camo(amethyst));
        // Not glowing: the camo is ignored even though amethyst gives light.
        assertSame(dark, WrappedBlockLight.lightState(level, POS, dark));
        BlockState glowing = dark.setValue(FramedProperties.GLOWING, true);
        level.setBlock(POS, glowing, Block.UPDATE_ALL);
        FramedBlockEntity framed = (FramedBlockEntity) level.getBlockEntity(POS);
        framed.setCamo(camo(amethyst));
        // A glowing state with no glow flag on the block entity yields the camo as it is.
        assertSame(amethyst, WrappedBlockLight.lightState(level, POS, glowing));
        framed.setGlowing(true);
        // With the block entity's glow flag set the result is raised to glowstone, brighter than
        // the amethyst camo.
        assertSame(glowstone, WrappedBlockLight.lightState(level, POS, glowing));
        CompoundTag glowingTag = tag("camo", tag("state", name("minecraft:amethyst_cluster")));
        glowingTag.putBoolean("glowing", true);
        // The NBT form reads the same flag from a top-level glowing boolean.
        assertSame(glowstone, WrappedBlockLight.lightState(glowing, glowingTag));

        // A doubled block lights as the brighter of its two camouflages, the first on a tie.
        BlockState doubled = FRAMED_DOUBLE.defaultBlockState().setValue(FramedProperties.GLOWING, true);
        level.setBlock(POS, doubled, Block.UPDATE_ALL);
        FramedDoubleBlockEntity both = (FramedDoubleBlockEntity) level.getBlockEntity(POS);
        both.setCamo(camo(amethyst));
        // Amethyst gives less light than the lantern in the second slot, so the second camo wins.
        both.setCamoTwo(camo(Blocks.LANTERN.defaultBlockState()));
        assertSame(Blocks.LANTERN.defaultBlockState(), WrappedBlockLight.lightState(level, POS, doubled));
        // Sea lantern and lantern both give level 15: on this tie the first camo wins.
        both.setCamo(camo(Blocks.SEA_LANTERN.defaultBlockState()));
        assertSame(Blocks.SEA_LANTERN.defaultBlockState(), WrappedBlockLight.lightState(level, POS, doubled));
    }

    @Test
    void framedBlockLightReachesTheClient() throws Exception {
        // Builds a FramedBlockEntity with FramedBlockEntityLightMixin merged in, through its
        // no-argument constructor.
        FramedBlockEntity framed = AppliedMixin.of(FramedBlockEntityLightMixin.class, FramedBlockEntity.class)
                .getDeclaredConstructor().newInstance();
        ColorTestWorld.enable();
        try {
            // Loading into a client level puts the camouflage's light into the aux light.
            ClientLevel level = ColorTestWorld.enter();
            level.setBlock(BlockPos.ZERO, FRAMED.defaultBlockState(), Block.UPDATE_ALL);
            framed.setCamo(camo(Blocks.AMETHYST_CLUSTER.defaultBlockState()));
            level.setBlockEntity(framed);
            // 5 is the amethyst cluster's own light level, taken from the camo once the block
            // entity is in the level.
            assertEquals(5, level.getAuxLightManager(BlockPos.ZERO).getLightAt(BlockPos.ZERO));

            // Data that leaves it unlit reports nothing; data that makes it glow re-meshes around it.
            LevelRenderer renderer = Minecraft.getInstance().levelRenderer;
            CompoundTag tag = new CompoundTag();
            // An empty tag leaves the frame unlit, so section (0, 0, 0) stays clean.
            framed.onDataPacket(new Connection(), new ClientboundBlockEntityDataPacket(tag), null);
            assertFalse(renderer.isSectionDirty(0, 0, 0));
            tag.putBoolean("glowing", true);
            framed.onDataPacket(new Connection(), new ClientboundBlockEntityDataPacket(tag), null);
            // Once the packet sets glowing, the section holding the block is marked for
            // re-meshing.
            assertTrue(renderer.isSectionDirty(0, 0, 0));
        } finally {
            ColorTestWorld.restore();
        }
    }

    /**
     * Places the block, adds the entity, then resolves through the overload that reads the world.
     */
    private static BlockState placed(ServerLevel level, BlockState state, BlockEntity blockEntity) {
        level.setBlock(POS, state, Block.UPDATE_ALL);
        level.setBlockEntity(blockEntity);
        return WrappedBlockLight.lightState(level, POS, state);
    }

    private static CamoContainer camo(BlockState state) {
        return new CamoContainer(new CamoContent(state));
    }

    private static CompoundTag tag(String key, CompoundTag value) {
        CompoundTag tag = new CompoundTag();
        tag.put(key, value);
        return tag;
    }

    private static CompoundTag name(String id) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", id);
        return tag;
    }

    /**
     * A minimal Framed Block: a full block with the GLOWING property whose entity is single or
     * doubled by the constructor flag.
     */
    private static final class FramedCube extends Block implements IFramedBlock, EntityBlock {
        private final boolean doubled;

        FramedCube(boolean doubled) {
            this.doubled = doubled;
            // GLOWING defaults to false, so tests opt in with setValue.
            registerDefaultState(defaultBlockState().setValue(FramedProperties.GLOWING, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FramedProperties.GLOWING);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return doubled ? new FramedDoubleBlockEntity(pos, state) : new FramedBlockEntity(pos, state);
        }
    }
}
