/*
 * Tests the movement behaviour that lets a light-emitting block on a moving Create contraption
 * carry a light block with it. Each case builds a MovementContext over a fresh ServerLevel and
 * calls the behaviour's hooks by hand. visitNewPosition places a LIGHT block of the block's own
 * emission and clears the previous one, and stopMoving clears the last one. Server settings decide
 * whether any light is placed and from what emission. Each test starts with the feature on and
 * minimum emission 1, and afterEach switches the feature off again.
 */
package xyz.telleza.contraptionlights.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.decoration.copycat.CopycatBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.config.ContraptionLightsServerConfig;

class LightBlockMovementTest {

    /**
     * A and B are neighbours along x, like the single step a contraption takes between two visits.
     */
    private static final BlockPos A = new BlockPos(3, 64, -5);
    private static final BlockPos B = new BlockPos(4, 64, -5);

    private ServerLevel level;

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    @BeforeEach
    void settings() {
        // A new level for each test, so blocks placed by one test are never seen by the next.
        level = new ServerLevel();
        ContraptionLightsConfigs.server().enableContraptionLightBlock.set(true);
        ContraptionLightsConfigs.server().minLightBlockEmission.set(1);
    }

    @AfterEach
    void restore() {
        ContraptionLightsConfigs.server().enableContraptionLightBlock.set(false);
        ContraptionLightsConfigs.server().minLightBlockEmission.set(1);
    }

    private MovementContext context(BlockState state, CompoundTag nbt) {
        return new MovementContext(level, new StructureBlockInfo(BlockPos.ZERO, state, nbt));
    }

    private int lightAt(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // -1 stands for any block that is not a light block, which keeps it distinct from a light
        // of level 0.
        return state.is(Blocks.LIGHT) ? state.getValue(LightBlock.LEVEL) : -1;
    }

    @Test
    void movingLitBlockCarriesOneLightBlockAlong() {
        // The registry gives this behaviour for emitting blocks and null for the non-emitting
        // redstone block, and a copycat gets the same instance.
        MovementBehaviour behaviour = MovementBehaviour.REGISTRY.get(Blocks.AMETHYST_CLUSTER);
        assertInstanceOf(LightBlockMovement.class, behaviour);
        assertNull(MovementBehaviour.REGISTRY.get(Blocks.REDSTONE_BLOCK));
        assertSame(behaviour, MovementBehaviour.REGISTRY.get(new CopycatBlock()));
        // mustTickWhileDisabled is true, so tick still runs for a disabled contraption part.
        assertTrue(behaviour.mustTickWhileDisabled());

        MovementContext context = context(Blocks.AMETHYST_CLUSTER.defaultBlockState(), null);
        behaviour.visitNewPosition(context, A);
        // The amethyst cluster's emission of 5 becomes the light level.
        assertEquals(5, lightAt(A));
        // Visiting B clears the light at A, so each context leaves at most one light behind it.
        behaviour.visitNewPosition(context, B);
        assertTrue(level.getBlockState(A).isAir());
        assertEquals(5, lightAt(B));
        behaviour.stopMoving(context);
        assertTrue(level.getBlockState(B).isAir());
    }

    @Test
    void serverSettingsGateTheLightBlock() {
        MovementBehaviour behaviour = MovementBehaviour.REGISTRY.get(Blocks.AMETHYST_CLUSTER);
        ContraptionLightsServerConfig config = ContraptionLightsConfigs.server();
        MovementContext context = context(Blocks.AMETHYST_CLUSTER.defaultBlockState(), null);

        // The threshold is inclusive: a minimum of 6 places nothing for emission 5, while a
        // minimum of 5 places the light.
        config.minLightBlockEmission.set(6);
        behaviour.visitNewPosition(context, A);
        assertTrue(level.getBlockState(A).isAir());
        config.minLightBlockEmission.set(5);
        behaviour.visitNewPosition(context, A);
        assertEquals(5, lightAt(A));

        // Turning the setting off removes the light on the next tick and places none after.
        config.enableContraptionLightBlock.set(false);
        // tick alone removes the light placed at A once the setting is off.
        behaviour.tick(context);
        assertTrue(level.getBlockState(A).isAir());
        behaviour.visitNewPosition(context, B);
        assertTrue(level.getBlockState(B).isAir());

        // A minimum of 0 still never places a light for a dark block.
        config.enableContraptionLightBlock.set(true);
        config.minLightBlockEmission.set(0);
        // The redstone block emits 0, so even a minimum of 0 places nothing.
        behaviour.visitNewPosition(context(Blocks.REDSTONE_BLOCK.defaultBlockState(), null), A);
        assertTrue(level.getBlockState(A).isAir());
    }

    @Test
    void onlyAirIsFilledAndOnlyOwnLightsRemoved() {
        MovementBehaviour behaviour = MovementBehaviour.REGISTRY.get(Blocks.GLOWSTONE);
        // An empty CompoundTag is used here where the other cases pass null, so both forms of
        // missing block data are covered.
        MovementContext context = context(Blocks.GLOWSTONE.defaultBlockState(), new CompoundTag());
        // A filled position is never overwritten by a light.
        level.setBlock(A, Blocks.SCULK.defaultBlockState(), Block.UPDATE_ALL);
        behaviour.visitNewPosition(context, A);
        assertSame(Blocks.SCULK.defaultBlockState(), level.getBlockState(A));

        // Glowstone gives level 15. The sculk placed over that light next must survive the move
        // away, so the behaviour only removes blocks that are still its own light.
        behaviour.visitNewPosition(context, B);
        assertEquals(15, lightAt(B));
        // A block put where the light stood since is left alone.
        level.setBlock(B, Blocks.SCULK.defaultBlockState(), Block.UPDATE_ALL);
        behaviour.visitNewPosition(context, A);
        assertSame(Blocks.SCULK.defaultBlockState(), level.getBlockState(B));

        // A copycat moves with the light of its saved material.
        CompoundTag material = new CompoundTag();
        // The copycat's data holds its material under "Material"; the lantern's 15 becomes the
        // light level.
        material.put("Material", name("minecraft:lantern"));
        CopycatBlock copycat = new CopycatBlock();
        MovementContext copied = context(copycat.defaultBlockState(), material);
        MovementBehaviour.REGISTRY.get(copycat).visitNewPosition(copied, new BlockPos(0, 70, 0));
        assertEquals(15, lightAt(new BlockPos(0, 70, 0)));
    }

    @Test
    void packageRootCopyLeavesABlockPutWhereItsLightStood() {
        // The provider at the package root builds a behaviour that keeps the same rule for a block
        // placed where its light stood.
        MovementBehaviour behaviour =
                new xyz.telleza.contraptionlights.LightBlockMovementProvider().get(Blocks.GLOWSTONE);
        MovementContext context = context(Blocks.GLOWSTONE.defaultBlockState(), null);
        behaviour.visitNewPosition(context, A);
        assertEquals(15, lightAt(A));
        level.setBlock(A, Blocks.SCULK.defaultBlockState(), Block.UPDATE_ALL);
        behaviour.stopMoving(context);
        assertSame(Blocks.SCULK.defaultBlockState(), level.getBlockState(A));
    }

    /**
     * Builds a compound holding only a "Name" string, the shape of a saved block state, here with
     * no properties.
     */
    private static CompoundTag name(String id) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", id);
        return tag;
    }
}
