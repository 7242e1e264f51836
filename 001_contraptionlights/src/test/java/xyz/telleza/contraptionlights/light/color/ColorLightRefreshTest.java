/*
 * Checks that a change to a light source re-meshes the sections its coloured light reaches. It
 * covers a vanilla block change, the reach computed from old and new states, block-entity emitters
 * tracked per position, and an Offgrid cell refresh reached by reflection through the applied
 * mixin. The blockChanged helper invalidates the colour field before the renderer call and
 * refreshes the neighbourhood after it. The cached-hue assertions depend on that order.
 */
package xyz.telleza.contraptionlights.light.color;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tazer.offgrid.client.ClientCells;
import dev.tazer.offgrid.world.Cell;
import dev.tazer.offgrid.world.Overlay;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.mixin.AppliedMixin;
import xyz.telleza.contraptionlights.mixin.offgrid.OffgridClientCellsMixin;

class ColorLightRefreshTest {

    @BeforeAll
    static void start() {
        ColorTestWorld.start();
    }

    @AfterEach
    void restore() {
        ColorTestWorld.restore();
    }

    /** LevelRenderer.blockChanged with ColoredLightInvalidationMixin's head and tail around it. */
    private static void blockChanged(LevelRenderer renderer, ClientLevel level, BlockPos pos, BlockState old, BlockState now) {
        // Invalidation runs only while the feature is on, and it runs before the renderer call so
        // the field read afterwards reflects the new block.
        if (ColorLightFeature.isEnabled()) {
            ColorLightEngine.invalidate(SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getY()), SectionPos.blockToSectionCoord(pos.getZ()));
        }
        renderer.blockChanged(level, pos, old, now, Block.UPDATE_ALL);
        // Reach is computed from both states after the vanilla update. Zero means neither emission
        // nor colour changed, so nothing extra is re-meshed.
        int reach = ColorLightEngine.recoloredReach(old, now);
        if (reach > 0) {
            ColorLightRefresh.around(renderer, pos, reach);
        }
    }

    @Test
    void blockChangeRecoloursItsNeighbourhood() {
        ColorTestWorld.enable();
        ColorTestWorld.load("""
                {"values": [
                  {"block": "minecraft:glowstone", "color": "#FF0000"},
                  {"block": "minecraft:sea_lantern", "color": "#0000FF"}
                ]}""");
        ClientLevel level = ColorTestWorld.enter();
        LevelRenderer renderer = Minecraft.getInstance().levelRenderer;
        BlockPos pos = new BlockPos(0, 64, 0);
        BlockState red = ColorTestWorld.place(level, 0, 64, 0, Blocks.GLOWSTONE);
        // Glowstone three blocks away colours the cell red.
        assertEquals(0xF00, ColorTestWorld.cellHue(level, 3, 64, 0));

        BlockState blue = ColorTestWorld.place(level, 0, 64, 0, Blocks.SEA_LANTERN);
        // The field is cached until the change reaches the renderer.
        assertEquals(0xF00, ColorTestWorld.cellHue(level, 3, 64, 0));
        blockChanged(renderer, level, pos, red, blue);
        assertEquals(0x00F, ColorTestWorld.cellHue(level, 3, 64, 0));
        // Every section within the emission's reach is rebuilt, none beyond, and the bracket is closed.
        assertTrue(renderer.isSectionDirty(-1, 3, -1));
        assertTrue(renderer.isSectionDirty(0, 4, 0));
        assertFalse(renderer.isSectionDirty(1, 4, 0));
        assertFalse(renderer.isSectionDirty(0, 5, 0));
        assertFalse(ColorLightEngine.inRemesh());

        // What changes neither emission nor colour reaches nothing; turning a lamp off reaches its old light.
        assertEquals(0, ColorLightEngine.recoloredReach(blue, blue));
        // A redstone block gives off no light, so replacing air with it reaches 0.
        assertEquals(0, ColorLightEngine.recoloredReach(Blocks.AIR.defaultBlockState(), Blocks.REDSTONE_BLOCK.defaultBlockState()));
        BlockState lamp = Blocks.REDSTONE_LAMP.defaultBlockState();
        // The lamp turning off reaches 15, the emission it had.
        assertEquals(15, ColorLightEngine.recoloredReach(lamp.setValue(BlockStateProperties.LIT, true), lamp));
        // A block entity emitter is stale only when its emission or hue moved.
        BlockPos entity = new BlockPos(40, 64, 40);
        // staleEmitterReach compares against what was last reported at the position. The first
        // report of 15 red reaches 15, repeating it reaches 0, a blue hue reaches 15, going dark
        // reaches 15 for the old light, and staying dark reaches 0.
        assertEquals(15, ColorLightEngine.staleEmitterReach(entity, 15, 0xF00));
        assertEquals(0, ColorLightEngine.staleEmitterReach(entity, 15, 0xF00));
        assertEquals(15, ColorLightEngine.staleEmitterReach(entity, 15, 0x00F));
        assertEquals(15, ColorLightEngine.staleEmitterReach(entity, 0, 0));
        assertEquals(0, ColorLightEngine.staleEmitterReach(entity, 0, 0));

        ColorTestWorld.restore();
        // With the feature off after restore, even a red-to-blue swap reaches nothing.
        assertEquals(0, ColorLightEngine.recoloredReach(red, blue));
    }

    @Test
    void offgridCellRefreshRecoloursAroundIt() throws Exception {
        ColorTestWorld.enable();
        ClientLevel level = ColorTestWorld.enter();
        LevelRenderer renderer = Minecraft.getInstance().levelRenderer;
        // refresh is looked up on ClientCells as the mixin is applied to it, and it is invoked
        // with a null receiver, so it is static.
        Method refresh = AppliedMixin.of(OffgridClientCellsMixin.class, ClientCells.class)
                .getDeclaredMethod("refresh", ClientLevel.class, BlockPos.class, Cell.class);
        BlockPos pos = new BlockPos(0, 64, 0);
        // A cell at emission 15 with a glowstone overlay.
        Cell lit = new Cell(15, List.of(new Overlay(Blocks.GLOWSTONE.defaultBlockState())));
        // refresh stores the cell, then the handler runs at its checkBlock call.
        refresh.invoke(null, level, pos, lit);
        assertTrue(renderer.isSectionDirty(-1, 3, -1));
        assertTrue(renderer.isSectionDirty(0, 4, 0));
        assertFalse(renderer.isSectionDirty(1, 4, 0));

        // The same hue again at that position re-meshes nothing.
        renderer.allChanged();
        refresh.invoke(null, level, pos, lit);
        assertFalse(renderer.isSectionDirty(0, 4, 0));
    }
}
