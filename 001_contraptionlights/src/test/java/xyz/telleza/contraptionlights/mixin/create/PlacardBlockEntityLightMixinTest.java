/*
 * Checks that a placard block entity, with PlacardBlockEntityLightMixin merged in by AppliedMixin,
 * sets the aux light at its position from the block its held item places. The merged class is
 * built once in start, after TestHost is up. The test registers an amethyst cluster block item,
 * then sets, clears and reloads the held item, checking the light each time, and ends with a
 * placard outside any level.
 */
package xyz.telleza.contraptionlights.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.simibubi.create.content.decoration.placard.PlacardBlock;
import com.simibubi.create.content.decoration.placard.PlacardBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.mixin.AppliedMixin;

class PlacardBlockEntityLightMixinTest {

    private static Class<? extends PlacardBlockEntity> placardType;

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
        // Built once for the whole class; AppliedMixin also returns the already defined class on
        // any later call.
        placardType = AppliedMixin.of(PlacardBlockEntityLightMixin.class, PlacardBlockEntity.class);
    }

    @Test
    void placardLightFollowsItsHeldItem() throws Exception {
        ServerLevel level = new ServerLevel();
        PlacardBlockEntity placard = placardType.getDeclaredConstructor().newInstance();
        // The placard block goes in first, then the entity at the same position.
        level.setBlock(BlockPos.ZERO, new PlacardBlock().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlockEntity(placard);

        // Registered under a test namespace so the saved-tag read below finds the item by its id.
        ItemStack amethyst = new ItemStack(BuiltInRegistries.ITEM.register(
                ResourceLocation.fromNamespaceAndPath("placardmixintest", "amethyst"), new BlockItem(Blocks.AMETHYST_CLUSTER)));
        placard.setHeldItem(amethyst);
        // Amethyst cluster emits 5, so the aux light at the placard becomes 5.
        assertEquals(5, level.getAuxLightManager(BlockPos.ZERO).getLightAt(BlockPos.ZERO));
        // The block state reports the same emission, so the placard block itself reads the aux
        // light.
        assertEquals(5, level.getBlockState(BlockPos.ZERO).getLightEmission(level, BlockPos.ZERO));

        // An item without a block form clears the light.
        placard.setHeldItem(new ItemStack(new Item()));
        assertEquals(0, level.getAuxLightManager(BlockPos.ZERO).getLightAt(BlockPos.ZERO));

        // Reading the saved item lights it too.
        CompoundTag item = new CompoundTag();
        item.putString("id", "placardmixintest:amethyst");
        CompoundTag tag = new CompoundTag();
        tag.put("Item", item);
        // The tag holds only the item id; reading it goes through the mixin and relights the
        // placard.
        placard.read(tag, null, false);
        assertEquals(5, level.getAuxLightManager(BlockPos.ZERO).getLightAt(BlockPos.ZERO));

        // A placard not yet in a level is left alone.
        placardType.getDeclaredConstructor().newInstance().setHeldItem(amethyst);
    }
}
