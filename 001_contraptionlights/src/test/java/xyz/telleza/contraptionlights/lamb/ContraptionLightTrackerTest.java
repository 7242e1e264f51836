/*
 * Drives a client world through contraption lifecycles and checks the dynamic light
 * LambDynamicLights reports at block positions. One test moves, rotates and removes a lamp
 * contraption and traces the falloff. The other joins an entity before its contraption exists and
 * flips the client setting, showing that registration is rechecked on each tick. Each test opens a
 * level through DynWorld and closes it in finally, so no level stays current for the next test.
 */
package xyz.telleza.contraptionlights.lamb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.joml.Math;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

class ContraptionLightTrackerTest {

    /** LambDynamicLights' falloff: 15 levels over 7.75 blocks. */
    private static final double FALLOFF = 15.0 / 7.75;

    @Test
    void contraptionLightFallsOffFollowsAndLeaves() {
        ClientLevel level = DynWorld.open();
        try {
            AbstractContraptionEntity entity = DynWorld.contraption(level, 10, 64, 10, BlockPos.ZERO, new BlockPos(2, 0, 0));
            // The lamps' centres are at (10.5, 64.5, 10.5) and (12.5, 64.5, 10.5).
            assertEquals(15.0, DynWorld.light(10, 64, 10), 1e-9);
            // Block (10, 64, 13) centres three blocks from the first lamp's centre, so 15 - 3 ×
            // FALLOFF ≈ 9.19; at z = 30 the distance is 19.5, beyond reach, hence exactly 0.
            assertEquals(15.0 - 3 * FALLOFF, DynWorld.light(10, 64, 13), 1e-9);
            assertEquals(0.0, DynWorld.light(10, 64, 30));

            entity.setPos(20, 64, 10);
            DynWorld.tick(level);
            assertEquals(15.0, DynWorld.light(20, 64, 10), 1e-9);
            // The old spot goes dark only once the tick has re-read the entity's position.
            assertEquals(0.0, DynWorld.light(10, 64, 10));
            // The anchor lamp's centre is now (20.5, 64.5, 10.5), two blocks from (20, 64, 8): 15
            // - 3.87 ≈ 11.13.
            assertEquals(15.0 - 2 * FALLOFF, DynWorld.light(20, 64, 8), 1e-9);
            // A quarter turn about y carries local (2, 0, 0) to (0, 0, -2) from the anchor cell.
            entity.rotation().rotateY(Math.PI_OVER_2);
            DynWorld.tick(level);
            assertEquals(15.0, DynWorld.light(20, 64, 8), 1e-9);

            // No tick follows: the leave event by itself removes the light.
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, level));
            assertEquals(0.0, DynWorld.light(20, 64, 10));
        } finally {
            DynWorld.close(level);
        }
    }

    @Test
    void lateContraptionAndSettingToggleReRegister() {
        ClientLevel level = DynWorld.open();
        var enabled = ContraptionLightsConfigs.client().enableContraptionDynamicLight;
        try {
            // Joined before its contraption arrives: registered on the first tick that sees it.
            AbstractContraptionEntity entity = new AbstractContraptionEntity(null, level);
            entity.setPos(0, 64, 0);
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level));
            DynWorld.tick(level);
            // With no contraption there are no lamps to light, even after a tick.
            assertEquals(0.0, DynWorld.light(0, 64, 0));
            entity.setContraption(DynWorld.lamps(BlockPos.ZERO));
            DynWorld.tick(level);
            assertEquals(15.0, DynWorld.light(0, 64, 0), 1e-9);

            enabled.set(false);
            // The setting change takes effect on the next tick, not when set.
            DynWorld.tick(level);
            assertEquals(0.0, DynWorld.light(0, 64, 0));
            enabled.set(true);
            DynWorld.tick(level);
            assertEquals(15.0, DynWorld.light(0, 64, 0), 1e-9);
        } finally {
            // Put back in finally so a failed assertion cannot leave the setting off for later
            // tests.
            enabled.set(true);
            DynWorld.close(level);
        }
    }
}
